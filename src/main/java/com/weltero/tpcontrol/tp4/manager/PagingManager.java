package com.weltero.tpcontrol.tp4.manager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.model.enums.PageAnimation;
import com.weltero.tpcontrol.tp4.view.Page;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.utils.Logger;

import java.util.HashSet;
import java.util.LinkedList;

/**
 * Keeps the page stack and draws the top page on the attached layout. The stack is updated even
 * while no layout is attached, and attachUi redraws whatever page is on top.
 */
public final class PagingManager implements UIDependantManager
{
	//interpolators used for page animations
	private final LinearInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
	private final BounceInterpolator BOUNCE_INTERPOLATOR = new BounceInterpolator();
	private final AccelerateDecelerateInterpolator ACCEL_DECEL_INTERPOLATOR = new AccelerateDecelerateInterpolator();

	//stack of page controllers
	private final LinkedList<PageController> pageStack = new LinkedList<>();
	/**
	 * A set, so adding the same listener twice registers it once. Callback order is not defined.
	 */
	private final HashSet<PagingListener> listeners = new HashSet<>();
	private final Tp4Player tp4Player;

	//holds animator when doing a page transition
	private Animator pageAnimator;

	//layout the pages are drawn on
	private Tp4Layout layout;
	/**
	 * Stays off until setTracingEnabled(true). While off, sendPageTrace sends nothing.
	 */
	private boolean tracePageOn = false;

	public PagingManager(Tp4Player tp4Player)
	{
		this.tp4Player = tp4Player;
	}

	@Override
	public void start(Context context)
	{
		// Uses the same path as a normal navigation, so an empty or unknown power-up page name
		// leaves the stack empty.
		showPage(tp4Player.tp4Project.powerUpPage, PageAnimation.NONE, 0);
	}

	@Override
	public void attachUi(Tp4Layout layout, MainActivity activity)
	{
		this.layout = layout;
		// Redraws the current top page without animation after the view is attached again. On an
		// empty stack this only logs the missing-page warning.
		animate(PageAnimation.NONE, null, pageStack.peek(), 0);
	}

	@Override
	public void detachUi()
	{
		// From here on, animate draws nothing, but showPage and showPreviousPage still change the
		// stack.
		if (pageAnimator != null)
		{
			pageAnimator.end();
			pageAnimator = null;
		}
		layout = null;
	}

	@Override
	public void stop()
	{
		// Listeners added before a later restart are lost and must be added again.
		listeners.clear();
	}


	public void sendPageTrace(String pageTrace)
	{
		if (tracePageOn)
		{
			// Only sent while tracing is on. The first argument is passed through as given.
			tp4Player.netLinxManager.nlConnection.sendString ((short) 1, pageTrace);
		}
	}

	//turns page tracing on or off and reports the current page
	public void setTracingEnabled(boolean is_on)
	{
		tracePageOn = is_on;
		// The flag is set before sending, so enabling reports the current page at once and
		// disabling sends nothing. Nothing is sent while the stack is empty.
		PageController currentPage = getCurrentPage();
		if (currentPage != null)
		{
			sendPageTrace("PAGE-" + currentPage.model.getName());
		}
	}

	//add a listener to detect when the top page is changing
	public void addListener(PagingListener listener)
	{
		if (listener != null)
		{
			listeners.add(listener);
		}
	}

	//retrieve the page at the top of the stack (null if none exist)
	public PageController getCurrentPage()
	{
		return pageStack.peek();
	}

	//get the set of pages in the stack
	public HashSet<PageController> getPagesInStack()
	{
		// Returns a new set, so callers cannot change the stack through it. A page pushed more
		// than once, as in A, B, A, appears only once.
		return new HashSet<>(pageStack);
	}

	//remove a listener
	public void removeListener(PagingListener listener)
	{
		if (listener != null)
		{
			listeners.remove(listener);
		}
	}

	//used for erasing the current page and putting another one in its place
	public void replaceTopPage(String pageName)
	{
		PageController newPageController = TextUtils.isEmpty(pageName) ? null : tp4Player.getPageController(pageName);
		if (newPageController == null || newPageController.model.isPopup())
		{
			return;
		}
		//remove current page from top of stack before showing the new one
		PageController oldPageController = pageStack.removeFirst();
		// The new page is pushed unless it is already the page that was below the removed one.
		// removeFirst throws NoSuchElementException when the stack is empty.
		if (pageStack.peek() != newPageController)
		{
			pageStack.push(newPageController);
		}
		animate(PageAnimation.NONE, oldPageController, newPageController, 0);
	}

	//add a page to the top of the page stack
	public void showPage(String newPageName)
	{
		showPage(newPageName, PageAnimation.NONE, 0);
	}

	//add a page to the top of the page stack
	public void showPage(String newPageName, PageAnimation animation, int animationTime)
	{
		//get the current page at the top of the stack
		PageController oldPageController = pageStack.peek();

		//get the new page to add if it exists
		PageController newPageController = TextUtils.isEmpty(newPageName) ? null : tp4Player.getPageController(newPageName);

		//make sure the new page exists and it isnt the same as the old page
		if (newPageController != null && oldPageController != newPageController)
		{
			//popups are not put on the page stack
			if (! newPageController.model.isPopup())
			{
				//add the new page to the stack since we only care about pages
				pageStack.push(newPageController);
				// The push happens before drawing, so the stack is correct even when no layout is
				// attached and animate returns early.
				animate(animation, oldPageController, newPageController, animationTime);
			}
		}
	}

	//transitions from one page to another according to a specified animation
	public void animate(PageAnimation animation, PageController oldPageController, PageController newPageController, final int animationTime)
	{
		//the flip cant work unless we have a view to draw it on
		if (layout != null)
		{
			//verify that the new page can be transitioned to
			//this can happen if a page attempts to load that
			//doesnt actually exist in the tp4 project
			if (newPageController == null)
			{
				Logger.w("Page is not present in tp4 project, skipping page flip");
			}
			else
			{
				Logger.v("Page flip[%s]: %s -> %s", animation, oldPageController != null ? oldPageController.model.getName() : "[]", newPageController.model.getName());

				//stop any current layout animations before starting a new one
				if (pageAnimator != null)
				{
					// Ending the running transition runs its onAnimationEnd, which removes the
					// outgoing view. This leaves only the finished page in the layout for the
					// search below.
					pageAnimator.end();
				}

				//create views for the old and new page
				final Page newPage = new Page(layout.getContext(), newPageController);
				// A new view is always built for the incoming page. Only the outgoing page's view
				// is reused.
				Page oldPage = null;

				//dont animate if time is 0
				if (animationTime == 0)
				{
					// A zero duration always gives an instant swap, whatever animation was asked
					// for.
					animation = PageAnimation.NONE;
				}

				//search the layout for the view that we're transitioning from (if one exists)
				//remove the view as well so that it doesnt get messed up in the meantime
				for (int i = 0; i < layout.getChildCount(); i ++)
				{
					// Every Page child is detached, and the last one found becomes oldPage. The
					// transition methods add it back themselves.
					final View view = layout.getChildAt(i);
					if (view instanceof Page)
					{
						oldPage = (Page) view;
						layout.removeView(oldPage);
					}
				}

				//our old page view wasn't in layout, recreate it from its controller
				if (oldPage == null && oldPageController != null)
				{
					// This happens when the layout was detached and attached again, or when
					// nothing had been drawn yet.
					oldPage = new Page(layout.getContext(), oldPageController);
					Logger.v("There is no old page in layout, recreating");
				}
				else
				{
					Logger.v("Reusing old page in layout");
				}

				//animation cannot occur if our pages are null
				if (oldPage == null)
				{
					animation = PageAnimation.NONE;
				}
				else
				{
					// The outgoing page is shut down before the new page powers up, even when it
					// is only faded or slid out afterwards.
					oldPage.shutDown();
				}

				//hide popups of the old page when transitioning pages
				if (oldPageController != newPageController)
				{
					// Skipped when the same controller is redrawn, as attachUi can do.
					tp4Player.popupManager.hideModelPopupsOn(oldPageController);
				}

				// Listeners are told before the animation starts, not when it ends. The hide event
				// is skipped when there is no old page.
				fireOnPageHideEvent(oldPageController);
				fireOnPageShowEvent(newPageController);

				//power up the new page
				newPage.powerUp();

				//disable the new page until the transition is done
				newPage.setEnabled(false);

				//flip from one page to the next in the specified direction
				switch (animation)
				{
					// Every animated case must add newPage to the layout and re-enable it in its
					// end listener. Otherwise the page stays disabled.
					case SLIDE_LEFT: slide(Direction.LEFT, oldPage, newPage, LINEAR_INTERPOLATOR, animationTime); break;
					case SLIDE_RIGHT: slide(Direction.RIGHT, oldPage, newPage, LINEAR_INTERPOLATOR, animationTime); break;
					case SLIDE_UP: slide(Direction.UP, oldPage, newPage, LINEAR_INTERPOLATOR, animationTime); break;
					case SLIDE_DOWN: slide(Direction.DOWN, oldPage, newPage, LINEAR_INTERPOLATOR, animationTime); break;
					case BOUNCE_LEFT: slide(Direction.LEFT, oldPage, newPage, BOUNCE_INTERPOLATOR, animationTime); break;
					case BOUNCE_RIGHT: slide(Direction.RIGHT, oldPage, newPage, BOUNCE_INTERPOLATOR, animationTime); break;
					case BOUNCE_UP: slide(Direction.UP, oldPage, newPage, BOUNCE_INTERPOLATOR, animationTime); break;
					case BOUNCE_DOWN: slide(Direction.DOWN, oldPage, newPage, BOUNCE_INTERPOLATOR, animationTime); break;
					// The names are crossed on purpose: BLACK_GLASS_LEFT maps to Direction.RIGHT,
					// and BLACK_GLASS_RIGHT maps to Direction.LEFT.
					case BLACK_GLASS_LEFT: moveIn(Direction.RIGHT, oldPage, newPage, ACCEL_DECEL_INTERPOLATOR, animationTime); break;
					case BLACK_GLASS_RIGHT: moveIn(Direction.LEFT, oldPage, newPage, ACCEL_DECEL_INTERPOLATOR, animationTime); break;
					case FADE: fadeIn(oldPage, newPage, LINEAR_INTERPOLATOR, animationTime); break;
					case DOOR_FADE_LEFT: flip(Direction.LEFT, oldPage, newPage, ACCEL_DECEL_INTERPOLATOR, animationTime); break;
					case DOOR_FADE_RIGHT: flip(Direction.RIGHT, oldPage, newPage, ACCEL_DECEL_INTERPOLATOR, animationTime); break;
					case DOOR_FADE_UP: flip(Direction.UP, oldPage, newPage, ACCEL_DECEL_INTERPOLATOR, animationTime); break;
					case DOOR_FADE_DOWN: flip(Direction.DOWN, oldPage, newPage, ACCEL_DECEL_INTERPOLATOR, animationTime); break;
					case CENTER_DOOR_FADE_LEFT: flipCentered(Direction.LEFT, oldPage, newPage, ACCEL_DECEL_INTERPOLATOR, animationTime); break;
					case CENTER_DOOR_FADE_RIGHT: flipCentered(Direction.RIGHT, oldPage, newPage, ACCEL_DECEL_INTERPOLATOR, animationTime); break;
					case CENTER_DOOR_FADE_UP: flipCentered(Direction.UP, oldPage, newPage, ACCEL_DECEL_INTERPOLATOR, animationTime); break;
					case CENTER_DOOR_FADE_DOWN: flipCentered(Direction.DOWN, oldPage, newPage, ACCEL_DECEL_INTERPOLATOR, animationTime); break;

					//curl animations are shown without animation
					case CURL_LOWER_LEFT:
					// Curl transitions fall through to NONE: the new page is added at once and
					// enabled straight away.
					case CURL_LOWER_RIGHT:
					case CURL_UPPER_LEFT:
					case CURL_UPPER_RIGHT:
					case NONE:
						layout.addView(newPage);
						newPage.setEnabled(true);
						newPage.setLayerType(View.LAYER_TYPE_NONE, null);
						pageAnimator = null;
						Logger.v("page anim done");
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Does nothing for a null controller, so the first page shown fires only a show event.
	 */
	public void fireOnPageHideEvent(PageController oldPageController)
	{
		if (oldPageController != null) {
			for (PagingListener listener : listeners) {
				listener.onPageHide(oldPageController);
			}
		}
	}

	public void fireOnPageShowEvent(PageController newPageController)
	{
		if (newPageController != null) {
			for (PagingListener listener : listeners) {
				listener.onPageShow(newPageController);
			}
		}
	}

	private void slide(Direction direction, final Page oldPage, final Page newPage, Interpolator interpolator, final int animationTime)
	{
		if (layout != null)
		{
			// Hardware layers are used only while the transition runs, and the end listener sets
			// both pages back to LAYER_TYPE_NONE.
			newPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			oldPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);

			//add pages to the layout temporarily
			layout.addView(oldPage);
			layout.addView(newPage);

			//grab widths and heights for animations
			int pageWidth = oldPage.getModelWidth();
			// Both pages are moved by the outgoing page's model size, so a new page of a different
			// size still starts exactly one old-page length away.
			int pageHeight = oldPage.getModelHeight();

			//reset transforms
			resetPage(oldPage);
			resetPage(newPage);

			//build a hardware accelerated layer
			oldPage.buildLayer();
			newPage.buildLayer();

			Animator oldPageAnimator = null;
			Animator newPageAnimator = null;
			switch (direction)
			{
				case UP:
					// For example, with a height of 600, UP moves the old page from 0 to -600 and
					// the new page from 600 to 0, so the two edges stay touching.
					oldPageAnimator = ObjectAnimator.ofFloat(oldPage, "translationY", 0, -pageHeight);
					newPageAnimator = ObjectAnimator.ofFloat(newPage, "translationY", pageHeight, 0);
					break;
				case RIGHT:
					oldPageAnimator = ObjectAnimator.ofFloat(oldPage, "translationX", 0, pageWidth);
					newPageAnimator = ObjectAnimator.ofFloat(newPage, "translationX", -pageWidth, 0);
					break;
				case DOWN:
					oldPageAnimator = ObjectAnimator.ofFloat(oldPage, "translationY", 0, pageHeight);
					newPageAnimator = ObjectAnimator.ofFloat(newPage, "translationY", -pageHeight, 0);
					break;
				case LEFT:
					oldPageAnimator = ObjectAnimator.ofFloat(oldPage, "translationX", 0, -pageWidth);
					newPageAnimator = ObjectAnimator.ofFloat(newPage, "translationX", pageWidth, 0);
					break;
				default:
					Logger.w("Invalid direction selected: %s", direction);
					return;
			}

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.play(oldPageAnimator).with(newPageAnimator);

			//play the slide with the given interpolator over <animationTime> millis
			animatorSet.setInterpolator(interpolator);
			// The duration is in milliseconds and is applied to both child animators.
			animatorSet.setDuration(animationTime);
			animatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The old page is removed only here. If end() is called early, this still
					// runs, so the layout never keeps two pages.
					newPage.invalidate();
					layout.removeView(oldPage);
					newPage.setEnabled(true);
					newPage.setLayerType(View.LAYER_TYPE_NONE, null);
					oldPage.setLayerType(View.LAYER_TYPE_NONE, null);
					Logger.v("page anim done");
				}
			});
			pageAnimator = animatorSet;
			animatorSet.start();
		}
	}

	private void resetPage(Page oldPage)
	{
		oldPage.setTranslationX(0);
		oldPage.setTranslationY(0);
		oldPage.setPivotX(oldPage.getModelWidth() / 2f);
		oldPage.setPivotY(oldPage.getModelHeight() / 2f);
		oldPage.setAlpha(1);
		oldPage.setVisibility(View.VISIBLE);
	}

	private void moveIn(Direction direction, final Page oldPage, final Page newPage, Interpolator interpolator, final int animationTime)
	{
		if (layout != null)
		{
			// The pages are not added straight to the layout here. Each one is wrapped in a
			// LinearLayout below.
			newPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			oldPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);

			//grab widths and heights for animations
			int pageWidth = oldPage.getModelWidth();
			int pageHeight = oldPage.getModelHeight();

			//copies of both pages shown below them
			final Page oldCopy = oldPage.copy();
			final Page newCopy = newPage.copy();

			//reset transforms
			resetPage(oldPage);
			resetPage(newPage);
			resetPage(oldCopy);
			resetPage(newCopy);

			//show only the top halves of the copies
			newCopy.showTopHalf();
			oldCopy.showTopHalf();

			//wrap each page view in a container so we have control over rotation/translation
			//copy into layout and set first page in place
			final LinearLayout oldLayout = new LinearLayout(layout.getContext());
			oldLayout.setOrientation(LinearLayout.VERTICAL);
			oldLayout.addView(oldPage, new LinearLayout.LayoutParams(pageWidth, pageHeight));
			// The copy is half the page height and sits 20 px below the page. For a height of 600,
			// the page takes 600, the gap 20 and the copy 300, so it fits in the container of 2 ×
			// 600 = 1200.
			LinearLayout.LayoutParams oldCopyParams = new LinearLayout.LayoutParams(pageWidth, pageHeight / 2);
			oldCopyParams.setMargins(0, 20, 0, 0);
			oldLayout.addView(oldCopy, oldCopyParams);
			layout.addView(oldLayout, new FrameLayout.LayoutParams(pageWidth, pageHeight * 2, Gravity.TOP | Gravity.LEFT));

			//copy into layout and set second page in final place
			final LinearLayout newLayout = new LinearLayout(layout.getContext());
			newLayout.setOrientation(LinearLayout.VERTICAL);
			newLayout.addView(newPage, new LinearLayout.LayoutParams(pageWidth, pageHeight));
			LinearLayout.LayoutParams newCopyParams = new LinearLayout.LayoutParams(pageWidth, pageHeight / 2);
			newCopyParams.setMargins(0, 20, 0, 0);
			newLayout.addView(newCopy, newCopyParams);
			layout.addView(newLayout, new FrameLayout.LayoutParams(pageWidth, pageHeight * 2, Gravity.TOP | Gravity.LEFT));

			//power up the copy so it renders its content
			newCopy.powerUp();

			//prepare starting positions and pivots
			float halfWidth = pageWidth / 2f;
			// Moves the new container a full width out of view until its own animators start after
			// the old-page part. They then take over from ±halfWidth.
			newLayout.setTranslationX(-pageWidth);
			// Both containers turn about the vertical middle of the page, not the middle of the
			// taller container.
			oldLayout.setPivotY(pageHeight / 2f);
			newLayout.setPivotY(pageHeight / 2f);

			//build a hardware accelerated layer
			oldPage.buildLayer();
			newPage.buildLayer();
			oldCopy.buildLayer();
			newCopy.buildLayer();

			//prepare page move animations
			Animator oldRotationAnimator = null;
			Animator oldTranslateAnimator = null;
			Animator newRotationAnimator = null;
			Animator newTranslateAnimator = null;
			switch (direction)
			{
				case RIGHT:
					oldLayout.setPivotX(0);
					// The old container turns 60° on its left edge and slides half a width out.
					// The new one comes back from -60° on its right edge.
					oldRotationAnimator = ObjectAnimator.ofFloat(oldLayout, "rotationY", 0, 60);
					oldTranslateAnimator = ObjectAnimator.ofFloat(oldLayout, "translationX", 0, -halfWidth);
					newLayout.setPivotX(pageWidth);
					newRotationAnimator = ObjectAnimator.ofFloat(newLayout, "rotationY", -60, 0);
					newTranslateAnimator = ObjectAnimator.ofFloat(newLayout, "translationX", halfWidth, 0);
					break;
				case LEFT:
					oldLayout.setPivotX(pageWidth);
					oldRotationAnimator = ObjectAnimator.ofFloat(oldLayout, "rotationY", 0, -60);
					oldTranslateAnimator = ObjectAnimator.ofFloat(oldLayout, "translationX", 0, halfWidth);
					newLayout.setPivotX(0);
					newRotationAnimator = ObjectAnimator.ofFloat(newLayout, "rotationY", 60, 0);
					newTranslateAnimator = ObjectAnimator.ofFloat(newLayout, "translationX", -halfWidth, 0);
					break;
				default:
					Logger.w("Invalid direction selected: %s", direction);
					return;
			}

			//old page animations run together, followed by the new page animations
			AnimatorSet animatorSet = new AnimatorSet();
			// The new-page animators start only after the old-page animators finish, so the two
			// parts run one after the other.
			animatorSet.play(oldRotationAnimator).with(oldTranslateAnimator).before(newRotationAnimator).before(newTranslateAnimator);

			//each part of the animation takes half of the animation time
			animatorSet.setInterpolator(interpolator);
			// The set's duration is applied to each child, so for 1000 ms each part takes 500 ms
			// and the whole transition about 1000 ms. An animationTime of 1 gives 0.
			animatorSet.setDuration(animationTime / 2);
			animatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					newPage.setLayerType(View.LAYER_TYPE_NONE, null);
					newCopy.setLayerType(View.LAYER_TYPE_NONE, null);
					oldPage.setLayerType(View.LAYER_TYPE_NONE, null);
					oldCopy.setLayerType(View.LAYER_TYPE_NONE, null);

					//detach the new page from its container before adding it to the layout
					ViewGroup parent = (ViewGroup) newPage.getParent();
					// A view can have only one parent, so newPage must leave its container before
					// layout.addView, or addView throws IllegalStateException.
					if (parent != null) {
						parent.removeView(newPage);
					}

					oldLayout.removeView(oldPage);
					oldLayout.removeView(oldCopy);
					newLayout.removeView(newPage);
					newLayout.removeView(newCopy);
					layout.removeView(newLayout);
					layout.removeView(oldLayout);
					// Only the real new page stays. The containers and both copies are dropped.
					layout.addView(newPage);
					newPage.setEnabled(true);
					newPage.invalidate();
					Logger.v("page anim done");
				}
			});
			pageAnimator = animatorSet;
			animatorSet.start();
		}
	}

	private void fadeIn(final Page oldPage, final Page newPage, LinearInterpolator interpolator, final int animationTime)
	{
		if (layout != null)
		{
			newPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			oldPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);

			//add pages to the layout temporarily
			layout.addView(oldPage);
			layout.addView(newPage);

			//reset transforms
			resetPage(oldPage);
			resetPage(newPage);

			//build a hardware accelerated layer
			oldPage.buildLayer();
			newPage.buildLayer();

			AnimatorSet animatorSet = new AnimatorSet();
			Animator oldPageAnimator = ObjectAnimator.ofFloat(oldPage, "alpha", 1, 0);
			Animator newPageAnimator = ObjectAnimator.ofFloat(newPage, "alpha", 0, 1);
			animatorSet.play(oldPageAnimator).with(newPageAnimator);

			//play the fade with the given interpolator over <animationTime> millis
			animatorSet.setInterpolator(interpolator);
			animatorSet.setDuration(animationTime);
			animatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					newPage.invalidate();
					layout.removeView(oldPage);
					newPage.setEnabled(true);
					newPage.setLayerType(View.LAYER_TYPE_NONE, null);
					oldPage.setLayerType(View.LAYER_TYPE_NONE, null);
					Logger.v("page anim done");
				}
			});
			pageAnimator = animatorSet;
			animatorSet.start();
		}
	}

	private void flip(Direction direction, final Page oldPage, final Page newPage, Interpolator interpolator, final int animationTime)
	{
		if (layout != null)
		{
			//add pages to the layout temporarily
			layout.addView(oldPage);
			layout.addView(newPage);

			newPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			oldPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);

			//grab widths and heights for animations
			int pageWidth = oldPage.getModelWidth();
			int pageHeight = oldPage.getModelHeight();

			//reset angles on pages
			resetPage(oldPage);
			resetPage(newPage);

			//build a hardware accelerated layer
			oldPage.buildLayer();
			newPage.buildLayer();

			// The old page only fades. Only the new page rotates.
			Animator oldAlphaAnimator = ObjectAnimator.ofFloat(oldPage, "alpha", 1, 0);
			Animator newPageAnimator = null;
			Animator newAlphaAnimator = ObjectAnimator.ofFloat(newPage, "alpha", 0, 1);
			switch (direction)
			{
				case UP:
					// The pivot is set on the edge the page hinges on. Here rotationX goes from 90
					// to 0 about the top edge.
					newPage.setPivotY(0);
					newPageAnimator = ObjectAnimator.ofFloat(newPage, "rotationX", 90, 0);
					break;
				case RIGHT:
					newPage.setPivotX(pageWidth);
					newPageAnimator = ObjectAnimator.ofFloat(newPage, "rotationY", 90, 0);
					break;
				case DOWN:
					newPage.setPivotY(pageHeight);
					newPageAnimator = ObjectAnimator.ofFloat(newPage, "rotationX", -90, 0);
					break;
				case LEFT:
					newPage.setPivotX(0);
					newPageAnimator = ObjectAnimator.ofFloat(newPage, "rotationY", -90, 0);
					break;
				default:
					Logger.w("Invalid direction selected: %s", direction);
					return;
			}

			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.play(oldAlphaAnimator).with(newPageAnimator).with(newAlphaAnimator);

			//rotate the new page in from its edge while fading
			animatorSet.setInterpolator(interpolator);
			animatorSet.setDuration(animationTime);
			animatorSet.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					newPage.invalidate();
					layout.removeView(oldPage);
					newPage.setEnabled(true);
					newPage.setLayerType(View.LAYER_TYPE_NONE, null);
					oldPage.setLayerType(View.LAYER_TYPE_NONE, null);
					Logger.v("page anim done");
				}
			});
			pageAnimator = animatorSet;
			animatorSet.start();
		}
	}

	private void flipCentered(Direction direction, final Page oldPage, final Page newPageIn, Interpolator interpolator, final int animationTime)
	{
		if (layout != null)
		{
			newPageIn.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			oldPage.setLayerType(View.LAYER_TYPE_HARDWARE, null);

			//create view for copy of the new page
			final Page newCopy = newPageIn.copy();

			//reset transforms on views
			resetPage(oldPage);
			resetPage(newPageIn);
			resetPage(newCopy);

			//add pages to the layout temporarily
			layout.addView(newCopy);
			// newCopy was added first, so it is drawn under the old page and the new page.
			layout.addView(oldPage);
			layout.addView(newPageIn);

			//power up the copy so it renders its content
			newCopy.powerUp();
			// The copy exists only for the visual and is removed at the end, so it is kept
			// disabled.
			newCopy.setEnabled(false);

			//build a hardware accelerated layer
			oldPage.buildLayer();
			newPageIn.buildLayer();
			newCopy.buildLayer();

			ObjectAnimator oldAlphaAnimator = ObjectAnimator.ofFloat(oldPage, "alpha", 1, 0);
			ObjectAnimator newAlphaAnimator = ObjectAnimator.ofFloat(newPageIn, "alpha", 0, 1);
			ObjectAnimator copyAlphaAnimator = ObjectAnimator.ofFloat(newCopy, "alpha", 0, 1);

			//rotate one half of the new page and the other half of its copy
			ObjectAnimator newPageAnimator = null;
			ObjectAnimator copyPageAnimator = null;
			switch (direction)
			{
				case UP:
					newPageIn.showTopHalf();
					newCopy.showBottomHalf();

					newPageAnimator = ObjectAnimator.ofFloat(newPageIn, "rotationX", -90, 0);
					// Each half turns about the centre pivot set by resetPage, so the two halves
					// open from the middle crease.
					copyPageAnimator = ObjectAnimator.ofFloat(newCopy, "rotationX", -90, 0);
					break;
				case RIGHT:
					newPageIn.showRightHalf();
					newCopy.showLeftHalf();

					newPageAnimator = ObjectAnimator.ofFloat(newPageIn, "rotationY", -90, 0);
					copyPageAnimator = ObjectAnimator.ofFloat(newCopy, "rotationY", -90, 0);
					break;
				case DOWN:
					newPageIn.showBottomHalf();
					newCopy.showTopHalf();

					newPageAnimator = ObjectAnimator.ofFloat(newPageIn, "rotationX", 90, 0);
					copyPageAnimator = ObjectAnimator.ofFloat(newCopy, "rotationX", 90, 0);
					break;
				case LEFT:
					newPageIn.showLeftHalf();
					newCopy.showRightHalf();

					newPageAnimator = ObjectAnimator.ofFloat(newPageIn, "rotationY", 90, 0);
					copyPageAnimator = ObjectAnimator.ofFloat(newCopy, "rotationY", 90, 0);
					break;
				default:
					Logger.w("Invalid direction selected: %s", direction);
					return;
			}


			final Page newPage = newPageIn;
			AnimatorSet animatorSet = new AnimatorSet();
			// All five animators run together over the full animationTime.
			animatorSet.play(newAlphaAnimator).with(newPageAnimator).with(copyAlphaAnimator).with(copyPageAnimator).with(oldAlphaAnimator);

			//crease in the middle
			animatorSet.setInterpolator(interpolator);
			animatorSet.setDuration(animationTime);
			animatorSet.addListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							// newPageIn was cut to one half above, so it must be shown in full
							// again before it stays as the page.
							newPage.showAll();
							newPage.invalidate();
							layout.removeView(newCopy);
							layout.removeView(oldPage);
							newPage.setEnabled(true);
							newPage.setLayerType(View.LAYER_TYPE_NONE, null);
							oldPage.setLayerType(View.LAYER_TYPE_NONE, null);
							Logger.v("page anim done");
						}
					}
			);
			pageAnimator = animatorSet;
			animatorSet.start();
		}
	}

	//pop off the current page and show the one under it (if it exists)
	public void showPreviousPage()
	{
		showPreviousPage(PageAnimation.NONE, 0);
	}

	//pop off the current page and show the one under it (if it exists)
	public void showPreviousPage(PageAnimation animation, int animationTime)
	{
		// A single page is never popped, so the stack always keeps its bottom page.
		if (pageStack.size() > 1)
		{
			// The page below is read before poll removes the top, so index 1 still points to it.
			PageController newPage = pageStack.get(1);
			PageController oldPage = pageStack.poll();
			if (newPage != null && oldPage != newPage)
			{
				animate(animation, oldPage, newPage, animationTime);
			}
		}
	}

	public boolean isTracing()
	{
		return tracePageOn;
	}

	//direction a flip happens in
	private static enum Direction
	{
		/**
		 * Used to choose the edge or pivot in each transition. slide and flip handle all four
		 * values. moveIn handles only LEFT and RIGHT and returns without adding the new page for
		 * the others.
		 */
		UP,
		RIGHT,
		DOWN,
		LEFT;
	}

	//listener that allows outside components to detect when pages are showing
	public interface PagingListener
	{
		/**
		 * Both callbacks are called on whichever thread calls showPage or showPreviousPage, before
		 * any animation runs.
		 */
		void onPageHide(PageController pageController);
		void onPageShow(PageController pageController);
	}
}
