/*
 * Shows a model's subpages as a list that scrolls along one axis, horizontal or vertical, snaps a
 * chosen item to an anchor point and lets the user reorder items by long-press drag. Touch input
 * goes through a GestureDetector into onScroll and onFling, which move the target offset mNextX or
 * start mScroller and request a layout; onLayout then recycles, adds and positions children for
 * the offset change and posts a snap through archorView or archorViewInPos. After 500 ms with no
 * further layout, onLayoutFinished reports the visible subpage names through SCECommandHandler.
 * The shared state is the offset pair mCurrentX and mNextX plus the mode flags (isArchoring,
 * isOnScroll, isOnFling, mCellIsMobile). init must run before the first layout or touch, because
 * it creates the adapter, the scroller and the gesture detector.
 */
package com.weltero.tpcontrol.tp4.view;

import android.animation.TypeEvaluator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.SCECommandHandler;
import com.weltero.tpcontrol.tp4.controller.AbstractButtonController;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Every field and method named with X or Left/Right works on the scroll axis, which is y when
 * buttonModel reports vertical orientation and x otherwise.
 */
public class SubPageListView extends AdapterView<ListAdapter> {
    /**
     * Offset that the last onLayout applied to the children; it is measured along the scroll axis
     * whichever orientation is set.
     */
    protected int mCurrentX; // offset XY
    /**
     * Offset wanted for the next layout; onLayout moves every child by dx = mCurrentX - mNextX and
     * then copies mNextX into mCurrentX.
     */
    protected int mNextX;// next offset XY

    protected SubPageViewAdapter mAdapter;
    private AdapterView.OnItemSelectedListener mOnItemSelected;

    protected Scroller mScroller;
    private GestureDetector mGesture;

    /**
     * Both indexes are exclusive bounds: adapter positions mLeftViewIndex + 1 through
     * mRightViewIndex - 1 are attached, as getFirstVisibleIndex and getLastVisibleIndex show.
     */
    private int mLeftViewIndex = -1; // index of the leftmost visible element
    // within the layout
    private int mRightViewIndex = 0; // index of the rightmost visible element
    // within the layout
    private int mMaxX = Integer.MAX_VALUE;
    /**
     * Leading-edge coordinate of the first child; removing a child at the start adds its size,
     * adding one subtracts it, and positionItems adds dx before laying out.
     */
    private int mDisplayOffset = 0; // current offset

    /**
     * Children detached by removeNonVisibleItems wait here and are handed back to the adapter's
     * getView as the view to reuse.
     */
    private Queue<View> mRemovedViewQueue = new LinkedList<>();

    /**
     * 0 before the first layout, 2 once the adapter reports a change (a full rebuild is due on the
     * next onLayout), and 1 after that rebuild or the first layout has been handled.
     */
    private int mDataChanged = 0;

    /**
     * onChanged only flags the rebuild and lets onLayout do the work; it locks on the view, the
     * same monitor as the synchronized onLayout, initView and reset.
     */
    private DataSetObserver mDataObserver = new DataSetObserver() {
        public void onChanged() {
            synchronized (SubPageListView.this) {
                // This value makes the next onLayout rebuild all children.
                mDataChanged = 2;
            }
            // While disabled (for example during hidePage) no relayout is requested here; the flag
            // stays set and the rebuild happens on the next layout that does run.
            if (isEnabled()) {
                invalidate();
                requestLayout();
            }
        }

        // An invalidated data set drops all scroll state and children at once instead of waiting
        // for onLayout.
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    /**
     * Source of sizes, orientation, wrap mode, anchor mode and current anchor position for
     * everything below.
     */
    private ButtonModel buttonModel;
    /**
     * True while a snap scroll started by archorView or archorViewInPos runs; onFling is ignored
     * and onLayout skips the bounds check and the auto-snap during it.
     */
    private boolean isArchoring=true;
    private boolean isOnScroll=false;
    private boolean isOnFling=false;
    private boolean isAnimation=false;
    /**
     * Wrap setting seen at the last rebuild; onLayout compares it with the model to decide whether
     * the old offset can be kept.
     */
    private boolean isWrap =false;
    /**
     * Set by showPage and hidePage and cleared by any touch, so the next onLayoutFinished sends
     * nothing for a change that came from a command.
     */
    private boolean isChangedByCommand=false;
    /**
     * Set after a drag swap has been reported, so the next layout report passes false as its last
     * argument; cleared by onLayoutFinished.
     */
    private boolean isWasReorderEvent=false;
    /**
     * Sign of the last nonzero offset change, kept for isScrollToTopLeft(0) and for the snaps
     * posted from onLayout.
     */
    private int scrollDirection=1;
    /**
     * Adapter ids of the dragged item and of its two neighbours, refreshed by
     * updateNeighborViewsForID; -1 while no drag is active.
     */
    private long mAboveItemId = -1;
    private long mMobileItemId = -1;
    private long mBelowItemId = -1;
    /**
     * Snapshot of the dragged child that dispatchDraw paints above the list; null when no drag is
     * active.
     */
    private BitmapDrawable mHoverCell;
    /**
     * Child bounds when the drag began; the current bounds are this rectangle moved by the
     * finger's total travel.
     */
    private Rect mHoverCellOriginalBounds;
    private Rect mHoverCellCurrentBounds;
    /**
     * Delayed check scheduled when a touch scroll ends, which snaps only if the scroller has
     * stopped by then.
     */
    private Runnable pressAction;
    /**
     * Popup hidden while its snapshot is dragged; touchEventsCancelled makes it visible again.
     */
    private Popup invisiblePopup=null;
    /**
     * Axis coordinate of the finger at ACTION_DOWN, at the latest drag move, and at the move
     * before that; despite the Y in the name, the x coordinate is stored in horizontal
     * orientation.
     */
    private int mDown = -1;
    private int mLastEventY = -1;
    private int mPrevMove = -1;
    /**
     * Reset to 0 when each drag starts and added to the hover offset on every move.
     */
    private int mTotalOffset = 0;
    /**
     * True while a long-pressed item is being dragged; the gesture listener then stops scrolling
     * and flinging, and the move handler scrolls instead.
     */
    private boolean mCellIsMobile = false;
    /**
     * Pointer that started the gesture; a drag ends only when this pointer lifts.
     */
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    //-1 first 1 end 0 middle
    private int isEndOfScroll=0;
    /**
     * Set by init; dispatchTouchEvent and getPopup use it, so touches before init cannot be
     * handled.
     */
    private Tp4Player tp4Player;

    /**
     * Only keeps the model; the adapter, scroller and gesture detector are made later by init.
     */
    public SubPageListView (Context context, AbstractButtonController buttonController) {
        super(context);
        buttonModel = buttonController.getButtonModel();
    }

    /**
     * Puts scroll state back to a fresh start; called by init, reset, hidePage and onLayout's
     * rebuild, and needs buttonModel sizes to be valid.
     */
    private synchronized void initView() {
        //пока не закончиться ролбэк/форвард, форвард/ролбэк не должен срабатывать
        isArchoring = false;
        isOnScroll = false;
        isOnFling = false;
        //при смене ориентации или инициализации считаем нулевым
        isEndOfScroll=0;

        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        // This large bound stays as mMaxX in wrap mode and then serves as onFling's upper limit.
        mMaxX = 2147482647;
        // The old scroller is stopped before it is replaced, so any animation still running on it
        // ends.
        if (mScroller!=null) mScroller.forceFinished(true);
        mScroller = new Scroller(getContext());

        // The detector is made only once and kept across resets.
        if (mGesture == null) {
            mGesture = new GestureDetector(getContext(), mOnGesture);
        }

        // In wrap mode the list starts halfway through the adapter range so there are items on
        // both sides to scroll to.
        if (buttonModel.getSubPageWrapSubpages()) {
            mCurrentX = SubPageViewAdapter.HALF_MAX_VALUE;
            mNextX = SubPageViewAdapter.HALF_MAX_VALUE;
            // A zero-length startScroll makes the next computeScrollOffset in onLayout return this
            // start offset, so mNextX keeps it.
            if ( buttonModel.isVerticalSubPageOrientation()) mScroller.startScroll(0, 0, 0, mCurrentX,0);
            else mScroller.startScroll(0, 0, mCurrentX,0,0);
            // Filling begins at the adapter position HALF_MAX_VALUE, with mLeftViewIndex one below
            // it after the next line.
            mRightViewIndex = SubPageViewAdapter.HALF_MAX_VALUE;
        } else {
            //вычитаем 10% от длинны поля на которое можно выйти за границу
            mMaxX = buttonModel.getSubpageAllViewsLen() - (int)(buttonModel.getSubPageLen()*0.1);
        }
        // Without wrap this gives -1 and 0, so fillListRight starts at position 0 and fillListLeft
        // adds nothing.
        mLeftViewIndex = mRightViewIndex - 1;
    }

    /**
     * The order matters: subpage positions are sorted before the adapter reads them, setAdapter
     * registers the data observer, and initView then builds the scroller the first layout needs.
     */
    public void init (Tp4Player tp4Player) {
        this.tp4Player=tp4Player;
        //до сборки списка отсортируем массив с табами
        buttonModel.resetSubpagesPosition();
        BaseAdapter adapter = new SubPageViewAdapter(getContext(), buttonModel,tp4Player,this);
        setAdapter(adapter);
        initView();
    }

    //узнаем куда скрол
    public boolean isScrollToTopLeft(int dir){
        boolean isScrollToTopLeft=true;
        if (dir==0)
        {
            //если на в месте
            if (scrollDirection>=0) isScrollToTopLeft = !isScrollToTopLeft;
        }
        //если дельта больше 0 то наш сдвиг положительный, значит видна нижняя част
        else if (dir>=0) isScrollToTopLeft = !isScrollToTopLeft;
        return isScrollToTopLeft;
    }
    /**
     * Length of this view along the scroll axis, the space that fill and snap math work against.
     */
    public int getLen(){
        if (buttonModel.isVerticalSubPageOrientation()) return this.getHeight();
        else return this.getWidth();
    }

    /**
     * Snaps the list so a child sits at the anchor point set by getSubPageArchorPosition (0 start,
     * 1 centre, 2 end). newScrollPos is the distance from that child's leading edge to the anchor
     * point, and the scroll goes to mCurrentX + newScrollPos. The sign of delta, or
     * scrollDirection when delta is 0, picks which neighbour to prefer when the first pick
     * overshoots. With a single child, the snap jumps to the next or previous adapter index
     * through archorViewInPos.
     */
    public void archorView(int delta) {
        int childCount=getChildCount();
        if (childCount < 1) return;

        float archorInView, newScrollPos = 0;
        View child=null;

        switch (buttonModel.getSubPageArchorPosition()) {
            case 0: // top/left
                //получили обычное положение вне списка
                child = getChildAt(0);
                // получаем позицию в зависимости от ориентации
                if ( buttonModel.isVerticalSubPageOrientation()) newScrollPos = child.getY();
                else newScrollPos = child.getX();

                // Already aligned with the start edge: no scroll, and isArchoring keeps its value.
                if (newScrollPos == 0 ) return;

                // если скролинг попытался уехать больше чем нужно
                if (isScrollToTopLeft(delta) && newScrollPos < 0) {
                    //проверим возможно две страницы видно полностью по этому может быть лучшим выбором является уезжать на  2-ю если видно.
                    if (childCount > 1) {
                        child = getChildAt(1);
                        if ( buttonModel.isVerticalSubPageOrientation()) newScrollPos = child.getY();
                        else newScrollPos = child.getX();
                    } else if (mAdapter.getCount() > 1 && (isWrap||getLastVisibleIndex()<mAdapter.getCount()-1)) {
                        //если != 0 то мы уезжаем через границу
                        archorViewInPos(getLastVisibleIndex()+1);
                        return;
                    }
                }
                break;
            case 1: // middle
                // вычисляем позицию центра экрана для данной ориентации (даже для ориентации 2 цифры будут равны)
                archorInView = (getLen() - buttonModel.getSubPageLen()) / 2;

                //получаем середину колекции видимых объектов
                // Если видны 5 элементов то элементов(0-1,2,3-4) четное число элементов выбираем положение 2 - 5/2=2
                // Если видны 6 элементов то элементов(0-1,2-3,4-5) четное число элементов выбираем положение 2 - 6/2=3
                // Если видно 1/2 экрана это значит что мы в самом начале хотябы больше 2 (строго)
                int middleVisibleRow = childCount / 2;
                child = getChildAt(middleVisibleRow);
                // получаем позицию в зависимости от ориентации
                if (child != null) {
                    if ( buttonModel.isVerticalSubPageOrientation()) newScrollPos = child.getY() - archorInView;
                    else newScrollPos = child.getX() - archorInView;
                }


                // The middle child is already centred, so nothing moves.
                if (newScrollPos == 0) return;

                //если скрол считается уехал направо(напр погрешность при построении экрана 1,2 пикселя)
                if ( isScrollToTopLeft(delta)) {
                    // если скролинг попытался уехать больше чем нужно
                    if ( newScrollPos  < 0 && middleVisibleRow < childCount - 1) {
                        child =getChildAt(middleVisibleRow+1);
                        if (child != null) {
                            if ( buttonModel.isVerticalSubPageOrientation()) newScrollPos = child.getY() - archorInView;
                            else newScrollPos = child.getX() - archorInView;
                        }
                    } else if (childCount < 2 && mAdapter.getCount() > 1 && (isWrap||getLastVisibleIndex()<mAdapter.getCount()-1)) {
                        //если != 0 то мы уезжаем через границу
                        archorViewInPos(getLastVisibleIndex()+1);
                        return;
                    }
                    //если скрол слева (напр погрешность при построении экрана +-1)
                } else {
                    // Moving the other way and the middle child sits beyond centre: the one before
                    // it is centred instead.
                    if (newScrollPos > 0 ) {
                        if (middleVisibleRow > 0) {
                            child =getChildAt(middleVisibleRow-1);
                            if (child != null) {
                                if ( buttonModel.isVerticalSubPageOrientation()) newScrollPos = child.getY() - archorInView;
                                else newScrollPos = child.getX() - archorInView;
                            }
                        } else if (childCount == 1 && mAdapter.getCount() > 1 && (isWrap||getLastVisibleIndex()>0)) {
                            //если != 0 то мы уезжаем через границу
                            archorViewInPos(getLastVisibleIndex()-1);
                            return;
                        }
                    }
                }
                break;
            case 2: // bottom/right
                // Leading-edge position that puts a subpage flush with the far end; e.g. 1000 -
                // 400 = 600.
                archorInView = getLen() - buttonModel.getSubPageLen();
                // получим позицию последней вьюхи от сколда
                int lStart = getLastVisiblePosition();
                child = getChildAt(lStart);

                // получаем позицию в зависимости от ориентации
                if ( buttonModel.isVerticalSubPageOrientation()) newScrollPos = child.getY();
                else newScrollPos = child.getX();

                // Distance between the child's leading edge and the far-end anchor.
                newScrollPos -= archorInView;

                if (newScrollPos == 0 ) return;

                // если скролинг попытался уехать больше чем нужно
                if ( isScrollToTopLeft(delta)) {
                    if (newScrollPos < 0) {
                        //проверим возможно две страницы видно полностью по этому может быть лучшим выбором является уезжать на  2-ю если видно.
                        if (lStart<childCount-1) {
                            // получаем позицию в зависимости от ориентации
                            if ( buttonModel.isVerticalSubPageOrientation()) newScrollPos = child.getBottom();
                            else newScrollPos = child.getRight();

                            newScrollPos -= archorInView;
                        }else if (childCount == 1 && mAdapter.getCount() > 1 && (isWrap||getLastVisibleIndex()<mAdapter.getCount()-1)) {
                            //если != 0 то мы уезжаем через границу
                            archorViewInPos(getLastVisibleIndex() + 1);
                            return;
                        }
                    }
                } else {
                    //если скрол закреплен перезакрепим
                    if (newScrollPos > 0 ) {
                        if (lStart > 0) {
                            child = getChildAt(lStart - 1);
                            if (child != null) {
                                if (buttonModel.isVerticalSubPageOrientation())
                                    newScrollPos = child.getY() - archorInView;
                                else newScrollPos = child.getX() - archorInView;
                            }
                        } else if (childCount == 1 && mAdapter.getCount() > 1 && (isWrap||getLastVisibleIndex()>0)) {
                            //если != 0 то мы уезжаем через границу
                            archorViewInPos(getLastVisibleIndex()-1);
                            return;
                        }
                    }
                }

                break;
        }
        // The snapped child's adapter index is saved as the model's anchor position, which
        // onLayout uses again when it restores after a rebuild.
        if (child!=null) {
            //якоремся на находящимся в таком положении обьекте обнулив смещение
            isArchoring=true;
            buttonModel.setCurrentArchorPosition(mAdapter.getIndexOfItem(child));
            scrollTo((mCurrentX+(int)newScrollPos));
        }
    }

    /**
     * Snaps to the subpage index given without needing that item attached: its position is worked
     * out from the first child's edge and the item pitch. E.g. first child at -100 with subpage
     * index 2, target 4, length 400, spacing 20 gives -100 + 2*420 = 740; with a centre anchor of
     * 300 in a 1000 view, the scroll goes to mCurrentX + 440.
     */
    public void archorViewInPos(int index){
        // The anchor position is stored even when there are no children yet, so a later layout can
        // snap to it.
        buttonModel.setCurrentArchorPosition(mAdapter.getSubPagePosition(index));
        int childCount=getChildCount();
        if (childCount < 1) return;
        float archorInView=0,newScrollPos = 0;

        View child = getChildAt(0);

        if (child!=null) {
            // получаем позицию в зависимости от ориентации
            Object sPopup = child.getTag();
            // The first child's tag is mapped to its visible index and then to its subpage index,
            // the base for the pitch calculation below.
            int sVisibleIndex = mAdapter.getPopupIndex(sPopup);
            // Position in the subpage
            int sPos = mAdapter.getSubPageIndex(sVisibleIndex);
            // Window border in the subpage
            if ( buttonModel.isVerticalSubPageOrientation()) newScrollPos = child.getY();
            else newScrollPos = child.getX();

            newScrollPos += ((index - sPos) * (buttonModel.getSubPageLen() + buttonModel.getSubPageSpacingInPixel()));
        }

        // Anchor mode 0 leaves archorInView at 0, so the target's leading edge goes to the start.
        switch (buttonModel.getSubPageArchorPosition()) {
            case 1: // middle
                // вычисляем позицию центра экрана для данной ориентации (даже для ориентации 2 цифры будут равны)
                archorInView = (getLen() - buttonModel.getSubPageLen()) / 2;
                break;
            case 2: // bottom/right
                archorInView = getLen() - buttonModel.getSubPageLen();
                break;
        }

        newScrollPos -= archorInView;

        // When the target is already in place, no scroll starts and isArchoring is left as it was.
        if (newScrollPos!=0) {
            isArchoring=true;
            scrollTo(mCurrentX + (int) newScrollPos);
        }

    }

    /**
     * The size comes from the model, less the border fill on each side; the parent's measure specs
     * are not consulted.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dw=0,dh=0;
        Border border = buttonModel.getState(0).getBorder();
        if (border != null) {
            dw = border.fillLeft+border.fillRight;
            dh = border.fillTop+border.fillBottom;
        }
        setMeasuredDimension(buttonModel.getWidth() - dw,buttonModel.getHeight() - dh);
    }


    /**
     * INVALID_POSITION when nothing is attached; otherwise the first adapter position inside the
     * exclusive mLeftViewIndex bound.
     */
    public int getFirstVisibleIndex() {
        return getChildCount() > 0 ? (mLeftViewIndex + 1) : INVALID_POSITION;
    }

    public int getLastVisibleIndex() {
        return getChildCount() > 0 ? (mRightViewIndex - 1) : INVALID_POSITION;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
        mOnItemSelected = listener;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
    }

    /**
     * Returns the adapter that was set through setAdapter, typed as its SubPageViewAdapter.
     */
    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
        mAdapter = (SubPageViewAdapter) adapter;
        mAdapter.registerDataSetObserver(mDataObserver);
    }

    /**
     * This list has no selection, so null is returned.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Full reset: fresh scroll state, no children, and a new layout that fills from the start
     * offset.
     */
    private synchronized void reset() {
        initView();
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public void setSelection(int position) {
    }

    /**
     * Attaches without requesting another layout (this runs inside onLayout) and measures
     * UNSPECIFIED so the child reports its own size, which fillListRight and fillListLeft use to
     * advance.
     */
    private void addAndMeasureChild(final View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            // Children without layout params get MATCH_PARENT params here; positionItems later
            // reads these params for the size along the scroll axis.
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, viewPos, params, true);
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    /**
     * Each pass handles a pending rebuild, takes the scroller's current offset, stops at the
     * overscroll bounds, then recycles, fills and positions children for dx and decides whether to
     * keep animating, snap or schedule the report.
     */
    @Override
    protected synchronized void onLayout(boolean changed, int left, int top,
            int right, int bottom) {
        // Every layout pushes the pending report back, so it only goes out 500 ms after layouts
        // stop; passes that return early schedule none.
        removeCallbacks(onLayoutFinished);
        super.onLayout(changed, left, top, right, bottom);
        if (mAdapter == null) {
            return;
        }

        // Read before mDataChanged drops to 1, so the rest of this pass knows it is the rebuild
        // pass.
        boolean isLayoutByActivation=mDataChanged>1;

        if (mDataChanged > 1) {
            // The current offset is kept through the rebuild unless the wrap setting changed; in
            // that case the fresh offset from initView is used because the index ranges differ.
            int oldCurrentX = mCurrentX;
            initView();
            removeAllViewsInLayout();

            //если с прошлого раза данные поменялись
            if (isWrap==buttonModel.getSubPageWrapSubpages()){
                mNextX = oldCurrentX;
            }else{
                isWrap=buttonModel.getSubPageWrapSubpages();
            }
            mDataChanged = 1;
        }

        //если скрол еще достраивает список
        if (mScroller.computeScrollOffset()) {
            mNextX = buttonModel.isVerticalSubPageOrientation() ? mScroller.getCurrY() : mScroller.getCurrX();
        }

        int dx = mCurrentX - mNextX;
        // Positive dx means the offset shrinks; a zero dx keeps the last direction for snapping.
        if (dx != 0)  scrollDirection=dx;

        //если не обемотанные страницы
        if (!isLayoutByActivation&&!isWrap&&!isArchoring) {
            //ограничиваем отсчет, чтобы не вызывать  archorView безконечное количество раз  при попытке уехать за границу
            if (mNextX <= -getLen()+10) {
                mScroller.forceFinished(true);
                // когда выехали за границу списка
                if (!mCellIsMobile) post(new Runnable() {
                    @Override
                    public void run() {
                        archorView(scrollDirection);
                    }
                });
                return;
            } else if (mNextX >= mMaxX) {
                mScroller.forceFinished(true);
                // когда выехали за границу списка
                if (!mCellIsMobile) post(new Runnable() {
                    @Override
                    public void run() {
                        archorView(scrollDirection);
                    }
                });
                return;
            }
        }
        // Children are removed first so the fill can reuse them from the queue; all three steps
        // predict edges with dx, and mCurrentX is committed only after positioning.
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);
        mCurrentX = mNextX;

        if (mDataChanged != 0&&!isLayoutByActivation) {
            // The scroller is still moving, so another layout is posted for the next frame and the
            // report is not scheduled yet.
            if (!mScroller.isFinished()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
                return;
            }

            //после загрузки не надо снапить
            if (!isLayoutByActivation&&!isAnimation) {
                // A snap happens only when no finger scroll is running, no snap is in progress and
                // no drag is active; after a fling it comes from here once the scroller stops.
                boolean wantAutoAttach=!isOnScroll && !isArchoring && !mCellIsMobile;

                //если стоять и находиться привязанным к центру или картинка двинулась
                if (isArchoring) {
                    isArchoring=false;
                }
                if (wantAutoAttach) {
                    // когда отпускаем
                    mScroller.forceFinished(true);
                    post(new Runnable() {
                        @Override
                        public void run() {
                        archorView(0);
                        }
                    });
                    return;
                }
            }
        } else {
            // First layout or rebuild pass: the list restores the model's saved anchor position
            // instead of snapping to the nearest child.
            mDataChanged = 1;
            if (!mCellIsMobile) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        archorViewInPos(mAdapter.getSubPageIndex(buttonModel.getCurrentArchorPosition()));
                    }});
                return;
            }
        }

        postDelayed(onLayoutFinished, 500);

    }
    /**
     * Subpage names for the attached adapter range from first to last visible index; null names
     * are skipped and an empty list is returned when nothing is attached.
     */
    private ArrayList<String> getVisibleName() {
        ArrayList<String> vNames = new ArrayList<>();
        int fIndex, lIndex;
        String name;
        if (getChildCount() > 0) {
            fIndex = getFirstVisibleIndex();
            lIndex = getLastVisibleIndex();
            while (fIndex <= lIndex) {
                name = buttonModel.getSubPageName(mAdapter.getSubPagePosition(fIndex));
                if (name != null) vNames.add(name);
                fIndex++;
            }
        }
        return vNames;
    }

    /**
     * Runs once layouts have been quiet for 500 ms and sends the visible names and full name list,
     * except right after a command-driven change.
     */
    private Runnable onLayoutFinished = new Runnable() {
        @Override
        public void run() {
            if (isChangedByCommand) {
                isChangedByCommand = false;
            } else {
                //после загрузки не надо присылать обновление повторно
                Logger.i("SCECommandHandler.sendFromAddress false %s", !isWasReorderEvent);
                SCECommandHandler.sendFromAddress(buttonModel.getAddressCode(), buttonModel.getAddressPort(), buttonModel.getSubPageName(-1), false, getVisibleName(), buttonModel.getSubPagesName(), isWasReorderEvent ? false : true);
            }
            if (isWasReorderEvent) isWasReorderEvent = false;
        }
    };

    /**
     * Fills toward the end from the last child's far edge, then toward the start from the first
     * child's near edge; with no children both edges are 0.
     */
    private void fillList(final int dx) {
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            if (buttonModel.isVerticalSubPageOrientation()) edge = child.getBottom();
            else  edge = child.getRight();
        }
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            if (buttonModel.isVerticalSubPageOrientation()) edge = child.getTop();
            else  edge = child.getLeft();
        }
        fillListLeft(edge, dx);

    }

    /**
     * Appends children while the far edge, moved by dx, is still inside the view. E.g. length 1000
     * with 420-pixel children from edge 0 adds three, at 0, 420 and 840, and stops at 1260.
     */
    private void fillListRight(int rightEdge, final int dx) {
        while (rightEdge + dx < getLen()
                && mRightViewIndex < mAdapter.getCount()) {
            // The queue may be empty; poll then gives null, which the adapter's getView receives
            // as the view to reuse.
            View child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, -1);
            rightEdge += buttonModel.isVerticalSubPageOrientation() ? child.getMeasuredHeight() : child.getMeasuredWidth();

            mRightViewIndex++;
        }
    }

    /**
     * Prepends children while the near edge, moved by dx, is still after 0 and positions remain;
     * each added child shifts mDisplayOffset back by its size so the existing children stay in
     * place.
     */
    private void fillListLeft(int leftEdge, final int dx) {
        while (leftEdge + dx > 0 && mLeftViewIndex >= 0) {
            View child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, 0);
            leftEdge -= buttonModel.isVerticalSubPageOrientation() ? child.getMeasuredHeight() : child.getMeasuredWidth();

            mLeftViewIndex--;
            //перемещаем смещение на размер вьюхи
            mDisplayOffset -= buttonModel.isVerticalSubPageOrientation() ? child.getMeasuredHeight() : child.getMeasuredWidth();
        }
    }

    /**
     * Children are tagged with their Popup; it is shut down whenever its child leaves the list.
     */
    private void popupShutDown(View child){
        if (child!=null){
            Popup p=(Popup) child.getTag();
            if (p!=null) p.shutDown();
        }
    }

    /**
     * Drops children that dx would move completely off the start (far edge at or before 0) or
     * completely off the end (near edge at or past the view size).
     */
    private void removeNonVisibleItems(final int dx) {

        View child = getChildAt(0);

        if (buttonModel.isVerticalSubPageOrientation()) {
            //если сдвиг с учетом скоррости будет больше допустимого, то убираем вьюю
            while (child != null && child.getBottom() + dx <= 0) {
                // The next child becomes first, so the display offset moves forward by the removed
                // size to keep it where it was.
                mDisplayOffset += child.getMeasuredHeight();
                mRemovedViewQueue.offer(child);
                removeViewInLayout(child);
                popupShutDown(child);
                mLeftViewIndex++;
                child = getChildAt(0);

            }
        } else {
            while (child != null && child.getRight() + dx <= 0) {
                // когда убираем вьошку слева, добавляем сдвиг на ширину вьюхи.
                // Иначе ловим в onlayout скрол и часть содержимого мы незадерживаемся
                mDisplayOffset += child.getMeasuredWidth();
                mRemovedViewQueue.offer(child);
                removeViewInLayout(child);
                popupShutDown(child);
                mLeftViewIndex++;
                child = getChildAt(0);

            }
        }
        child = getChildAt(getChildCount() - 1);
        if (buttonModel.isVerticalSubPageOrientation()) {
            // Children removed from the end do not change mDisplayOffset because it refers only to
            // the first child.
            while (child != null && child.getTop() + dx >= getHeight()) {
                mRemovedViewQueue.offer(child);
                removeViewInLayout(child);
                popupShutDown(child);
                mRightViewIndex--;
                child = getChildAt(getChildCount() - 1);
            }
        } else {
            while (child != null && child.getLeft() + dx >= getWidth()) {
                mRemovedViewQueue.offer(child);
                removeViewInLayout(child);
                popupShutDown(child);
                mRightViewIndex--;
                child = getChildAt(getChildCount() - 1);
            }
        }
    }

    /**
     * Lays children end to end from mDisplayOffset, each with its layout-param size plus the
     * padding on its far side. E.g. offset -100, width 400 and padding 20 give leading edges -100,
     * 320 and 740.
     */
    private void positionItems(final int dx) {
        if (getChildCount() > 0) {
            mDisplayOffset += dx;
            int left = mDisplayOffset;
            int _sz;
            if ( buttonModel.isVerticalSubPageOrientation()) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // The layout-param size is used here, not the measured size, so the shrink
                    // animation in deleteItem takes effect on each frame.
                    _sz = child.getLayoutParams().height;
                    child.layout(0, left,child.getMeasuredWidth() , left + _sz);
                    left += child.getPaddingBottom() + _sz;
                }
            } else {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    _sz = child.getLayoutParams().width;
                    child.layout(left, 0, left + _sz, child.getMeasuredHeight());
                    left += child.getPaddingRight() + _sz ;
                }
            }
        }
    }

    /**
     * Animates the offset from mCurrentX to cX with the scroller's default duration; each
     * following onLayout reads the current value and posts the next frame.
     */
    public synchronized void scrollTo(int cX) {
        if ( buttonModel.isVerticalSubPageOrientation())  mScroller.startScroll(0, mCurrentX, 0, (cX - mCurrentX));
        else mScroller.startScroll(mCurrentX, 0, (cX - mCurrentX), 0);
        requestLayout();
    }

    /**
     * Children get the event first, then the gesture detector, then the drag logic; while the view
     * is disabled every event is reported as handled and otherwise ignored.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);

        if (!isEnabled()) {
            // The View has been disabled, Ignore all input events
            handled = true;
        } else {
            // A touch counts as a user change, so the next layout report will be sent.
            isChangedByCommand = false;
            handled |= mGesture.onTouchEvent(ev);

            final int action = ev.getActionMasked();
            final int actionIndex = ev.getActionIndex();
            // This is the index of the first pointer, so the block below runs only when that
            // pointer lifts or the gesture is cancelled.
            int pointerIndex = ev.findPointerIndex(ev.getPointerId(0));

            if (pointerIndex == actionIndex) {
                switch (action) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        tp4Player.touchProcessor.stopRecognition();
                        //после нажатия останавливаем последнее действие
                        isOnFling = false;
                        //если мы не на флежились, и обрывается скрол то скролим(при случае который невозможно вызвать)
                        if (isOnScroll) {
                            pressAction = new Runnable() {
                                public void run() {

                                    if (mScroller.isFinished()) {
                                        archorView(0);
                                    }
                                }
                            };
                            postDelayed(pressAction, 150);
                            isOnScroll = false;
                        }
                        break;
                }
            }

            // Tracks the pointer for the drag; outside a drag these cases only record the start
            // point and end the gesture.
            switch (ev.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // The start coordinate is taken along the scroll axis and serves as both the
                    // drag origin and the previous-move reference.
                    mPrevMove = mDown = (int)(buttonModel.isVerticalSubPageOrientation()?ev.getY():ev.getX());
                    mActivePointerId = ev.getPointerId(0);
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    touchEventsEnded();
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                    touchEventsCancelled();
                    break;
                case MotionEvent.ACTION_POINTER_UP: {
                    /* If a multitouch event took place and the original touch dictating
                     * the movement of the hover cell has ended, then the dragging event
                     * ends. */
                    pointerIndex = (ev.getAction() &
                            MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                            MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    // A second finger lifting leaves the drag running; only the pointer that
                    // started it ends it.
                    final int pointerId = ev.getPointerId(pointerIndex);
                    if (pointerId == mActivePointerId) {
                        touchEventsEnded();
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (mActivePointerId == MotionEvent.INVALID_POINTER_ID) {
                        break;
                    }
                    // Drag step: the hover cell follows the finger's total travel while the list
                    // scrolls by the step, so neighbours pass under the hover cell and
                    // handleCellSwitch can swap them.
                    if (mCellIsMobile)
                    {
                        pointerIndex = ev.findPointerIndex(mActivePointerId);
                        mLastEventY = (int)(buttonModel.isVerticalSubPageOrientation()?ev.getY(pointerIndex):ev.getX(pointerIndex));
                        // E.g. down at 200 and the finger now at 230 with the previous move at
                        // 200: the total is 30 and the step 30, so the hover moves 30 and mNextX
                        // grows by 30.
                        int totalDeltaX = mLastEventY - mDown;
                        //скорость
                        int deltaX = mLastEventY - mPrevMove;
                        // Without wrap, a drag holding the first item cannot go further toward the
                        // start, and one holding the last cannot go further toward the end; the
                        // step is dropped.
                        if (!isWrap&&isEndOfScroll!=0) {
                            if (isEndOfScroll<0){
                                //если  скорость <0 то мы триемся о начало и обнуляем передаваемую скорость
                                if (deltaX<0) {
                                    mLastEventY = mPrevMove;
                                    //прекращаем передачу на вьюху для предотвращения движения
                                    handled=false;
                                    break;
                                }
                            }else{
                                //если  скорость >0 то мы триемся о конец и обнуляем передаваемую скорость
                                if (deltaX>0){
                                    mLastEventY = mPrevMove;
                                    //прекращаем передачу на вьюху для предотвращения движения
                                    handled=false;
                                    break;
                                }

                            }
                        }
                        mPrevMove = mLastEventY;
                        //смещение
                        if (buttonModel.isVerticalSubPageOrientation()) mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left, mHoverCellOriginalBounds.top + totalDeltaX + mTotalOffset);
                        else mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left + totalDeltaX + mTotalOffset, mHoverCellOriginalBounds.top);

                        mHoverCell.setBounds(mHoverCellCurrentBounds);
                        // The direction is stored negated, so isScrollToTopLeft(0) in
                        // handleCellSwitch is true when the finger moves toward the end.
                        scrollDirection=-deltaX;
                        onScroll(deltaX);
                        handleCellSwitch();
                        //прекращаем передачу на вьюху
                        handled=false;
                    }
                    break;
                }
            }
        }

        return handled;
    }

    /**
     * Lowest fling offset: the view length back, plus 10% of a subpage; e.g. 40 - 1000 = -960.
     */
    protected int getMinTopLeft() {
        return (int)(buttonModel.getSubPageLen()*0.1-getLen());
    }

    /**
     * With forFling true this returns the mMaxX from initView; otherwise the same limit is
     * recalculated from the current model.
     */
    protected int getMaxDownRight(boolean forFling) {
        // где закончится поле. если не делать проверку, то видим 10% способный уйти за правый край.
        // засчет расчета прокрутки в onlayout
        return forFling ? mMaxX : buttonModel.getSubpageAllViewsLen() - (int)(buttonModel.getSubPageLen()*0.1);
    }

    /**
     * Ignored while a snap runs. The velocity is negated because the offset grows opposite to the
     * finger, and isOnScroll is cleared so the release handler does not snap in the middle of the
     * fling.
     */
    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        synchronized (SubPageListView.this) {
            if (!isArchoring) {
                isOnFling = true;
                isOnScroll = false;
                if (buttonModel.isVerticalSubPageOrientation())
                    mScroller.fling(0, mCurrentX, 0, (int)-velocityY, 0, 0, getMinTopLeft(), getMaxDownRight(true));
                else mScroller.fling(mCurrentX, 0, (int)-velocityX, 0, getMinTopLeft(), getMaxDownRight(true), 0, 0);
                requestLayout();
            }
            return true;
        }
    }
    /**
     * A touch stops any fling or snap in progress; returning true lets the detector go on to
     * report scroll and fling.
     */
    protected boolean onDown(MotionEvent e) {
        mScroller.forceFinished(true);
        return true;
    }

    /**
     * The detector's distance is the previous position minus the current one, so adding it to the
     * offset makes the content follow the finger.
     */
    protected void onScroll(float x){
        isOnScroll = true;
        mNextX += (int) x;
        requestLayout();
    }

    /**
     * Forwards gestures to the view; during a drag, scroll and fling are dropped because the move
     * handler scrolls the list itself.
     */
    private GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            return SubPageListView.this.onDown(e);
        }
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            if (!mCellIsMobile) return SubPageListView.this.onFling(e1, e2, velocityX, velocityY);
            else return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            if (!mCellIsMobile) SubPageListView.this.onScroll(buttonModel.isVerticalSubPageOrientation() ? distanceY: distanceX);
            return true;
        }

        // Returns true without doing anything.
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return true;
        }

        // Starts a drag when reordering is allowed and there are at least two items: the touched
        // child is snapshotted as the hover cell, its popup is hidden and its neighbours are
        // looked up.
        @Override
        public void onLongPress(MotionEvent e) {
            if (!mCellIsMobile&&buttonModel.getSubPageAllowDynamicReordering()&&mAdapter.getCount()>1) {
                int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    if (isEventWithinView(e, child)) {
                        //включаем режим перемещения
                        mCellIsMobile = true;
                        //и выключаем скролл
                        isOnFling = false;
                        int startPosition=mAdapter.getIndexOfItem(child);

                        // Without wrap, whether the held item is first or last decides which drag
                        // direction the move handler blocks.
                        if (!isWrap){
                            if (startPosition==0) isEndOfScroll=-1;
                            else if (startPosition==mAdapter.getCount()-1) isEndOfScroll=1;
                            else isEndOfScroll=0;
                        }
                        mTotalOffset = 0;
                        mMobileItemId = mAdapter.getIdForItem(child);
                        mHoverCell = getAndAddHoverView(child);

                        invisiblePopup = mAdapter.setVisibilityForView(child, View.INVISIBLE);
                        updateNeighborViewsForID(mMobileItemId);

                        invalidate();
                        break;
                    }
                }
            }
        }

        // Hit test in this view's coordinates, narrowed on the cross axis to the last subpage
        // length of the child; e.g. a horizontal child spanning y 0..600 with subpage length 400
        // only counts taps at y 200..600.
        private boolean isEventWithinView(MotionEvent e, View child){
            Rect pRect=new Rect(child.getLeft(),child.getTop(),child.getRight(),child.getBottom());
            if (buttonModel.isVerticalSubPageOrientation()) pRect.set(pRect.right-buttonModel.getSubPageLen(), pRect.top, pRect.right, pRect.bottom);
            else pRect.set(pRect.left, pRect.bottom-buttonModel.getSubPageLen(), pRect.right, pRect.bottom);
            return pRect.contains((int) e.getX(), (int) e.getY());
        }
    };

    private boolean mIsWaitingForScrollFinish = false;

    /**
     * With a name, only that subpage is removed, animated if it is on screen; with a null name
     * every popup is shut down, all scroll state and children are dropped and the adapter hides
     * all pages. Input stays disabled until the removal is done.
     */
    public void hidePage(String name, int position, int delay){
        isChangedByCommand = true;
        //подотключено удаление по координатам
        //если мы обратились по имени
        if (name!=null) {
            // Disabling blocks touches in dispatchTouchEvent and stops the data observer from
            // relaying out until setEnabled(true).
            setEnabled(false);
            //мы смотрим находится ли страница на экране
            Popup p = null;
            boolean isShow=false;
            View v=null;
            for (int i = 0; i < getChildCount(); i++) {
                v=getChildAt(i);
                p=(Popup)mAdapter.getPopupFromLayout(v);
                if (p!=null){
                    //если нашли то выходим из цикла
                    if (name.equals(p.model.getName())){
                        isShow=true;
                        break;
                    }
                }
            }
            //если нашли показываем анимацию и удаляем по завершению
            if (isShow){
                // Re-enabling is left to the animation's end callback in deleteItem.
                deleteItem(v,p);
                //иначе удаляем немедленно
            }else{
                mAdapter.delPopupByName(name);
                setEnabled(true);
            }
            //если мы по координатам
        }else{
            setEnabled(false);
            mScroller.forceFinished(true);
            for (int i = 0; i < getChildCount(); i++) {
                popupShutDown(getChildAt(i));
            }
            initView();
            removeAllViewsInLayout();
            mAdapter.hideAll();
            setEnabled(true);
        }
    }

    /**
     * Shrinks the item along the scroll axis to zero over 200 ms, then deletes its popup and
     * enables input again.
     */
    private void deleteItem(final View v, final Popup p) {

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                mAdapter.delPopup(p,v);
                //включить обратно
                setEnabled(true);
            }
        };

        // The size along the scroll axis. The animation shrinks it to 0 over 200 ms, and then the
        // popup is deleted.
        final int initialLength = buttonModel.isVerticalSubPageOrientation() ? v.getMeasuredHeight() : v.getMeasuredWidth();

        Animation shrinkHeightAnimation = new Animation() {

            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // E.g. a 400-pixel item at interpolatedTime 0.5 is set to 400 - 200 = 200.
                if (interpolatedTime <= 1.0) {
                    if (buttonModel.isVerticalSubPageOrientation()) v.getLayoutParams().height = initialLength - (int) (initialLength * interpolatedTime);
                    else v.getLayoutParams().width = initialLength - (int) (initialLength * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Flags the animation so onLayout does not auto-snap while the item shrinks.
        startAnimationItem(true);

        shrinkHeightAnimation.setAnimationListener(animationListener);
        shrinkHeightAnimation.setDuration(200);
        v.startAnimation(shrinkHeightAnimation);

    }

    /**
     * A delay of 0 or more hands the request to the adapter, together with a Popup built for the
     * name; a negative delay only snaps to the subpage index of position.
     */
    public void showPage(String name, int position, int delay){
        isArchoring = false;
        isChangedByCommand = true;

        if (delay>=0) {
            boolean isSmoothScroll = false;
            int childCount = getChildCount();
            if (childCount > 0) {
                // Position in the subpage
                int firstInd = mAdapter.getIndexOfItem(getChildAt(0));
                // The move is smooth only if position is already attached; e.g. first child index
                // 3 with two children allows positions 3 and 4.
                isSmoothScroll = (firstInd <= position && position < firstInd + childCount);
            }

            mAdapter.showPage(name, position, delay, getPopup(name), isSmoothScroll);
        }else{
            archorViewInPos(mAdapter.getSubPageIndex(position));
        }
    }

    /**
     * Recycled views still have the old padding, so the queue is dropped before the adapter
     * applies the change.
     */
    public void paddingChanged(){
        if (mAdapter!=null) {
            mRemovedViewQueue.clear();
            mAdapter.paddingChanged();
        }
    }

    /**
     * Returns null when the player has no subpage controller for the name.
     */
    private Popup getPopup(String name) {
        Popup result = null;
        PageController sPage = tp4Player.getSubPageController(name);
        if (sPage != null) {
            result = new Popup(getContext(), sPage,null);
        }
        return result;
    }


    /**
     * Clears the snap and scroll flags so a following layout does not treat the animation as a
     * user scroll.
     */
    public void startAnimationItem(boolean flag){
        isAnimation = flag;
        isArchoring = false;
        isOnScroll = false;
    }

    private final ArrayList<View> viewsDisableTouch = new ArrayList<>();

    //если disable, то добавляем view в список отключения иначе удаляем
    public void disableTouch(View vDisableTouch, boolean disable) {
        if (disable) {
            if (!viewsDisableTouch.contains(vDisableTouch)) viewsDisableTouch.add(vDisableTouch);
            if (viewsDisableTouch.size() > 0) requestDisallowInterceptTouchEvent(disable);
        } else if (viewsDisableTouch.remove(vDisableTouch)) {
            if (viewsDisableTouch.size() < 1) requestDisallowInterceptTouchEvent(disable);
        }
    }

    /**
     * True while the finger scrolls or a fling is running.
     */
    public boolean isScrolling(){
        return isOnScroll||isOnFling;
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHoverCell != null) {
            mHoverCell.draw(canvas);
        }
    }

    /**
     * Ends a drag or a normal gesture; touchEventsCancelled does the cleanup in both cases.
     */
    private void touchEventsEnded() {
        if (mCellIsMobile || mIsWaitingForScrollFinish) {
            mIsWaitingForScrollFinish = false;
            mActivePointerId = MotionEvent.INVALID_POINTER_ID;

            final View mobileView = getViewForID(mMobileItemId);
            if (mobileView != null) {
                mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left,mobileView.getTop());
            }

            touchEventsCancelled();

            mCellIsMobile = false;
        } else {
            touchEventsCancelled();
        }
    }

    /**
     * For a drag, shows the hidden popup again and snaps to the dropped item, then clears the ids
     * and the hover cell; in every case the active pointer is reset.
     */
    private void touchEventsCancelled() {
        if (mCellIsMobile) {
            if ( invisiblePopup!=null) {
                invisiblePopup.setVisibility(View.VISIBLE);
                invisiblePopup=null;
                invalidate();
                View mobileView = getViewForID(mMobileItemId);
                if (mobileView != null) {
                    int vPos=indexOfChild(mobileView);
                    // The dropped item is shown again and the list snaps to that item. If the
                    // item has scrolled out of view, the nearest child is snapped instead.
                    archorViewInPos(getFirstVisibleIndex() + vPos);
                }else  archorView(0);
            }

            // With the ids reset and the hover cell gone, dispatchDraw no longer paints a
            // snapshot.
            mAboveItemId = mBelowItemId = mMobileItemId = -1;
            mHoverCell = null;
        }
        mCellIsMobile = false;
        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    }

    /**
     * Lets outside code abort a drag in progress; with no drag it does nothing.
     */
    public void cancelReordering(){
        if (mCellIsMobile) {
            touchEventsCancelled();
        }
    }

    /**
     * Swaps the dragged item with its neighbour once the hover cell's leading edge passes that
     * neighbour's leading edge in the direction of movement. E.g. moving toward the end with the
     * hover at 430 and the next child at 420 swaps them. The model and adapter orders are swapped
     * too, and the new order is sent at once.
     */
    private void handleCellSwitch() {
        updateNeighborViewsForID(mMobileItemId);
        final boolean forward=isScrollToTopLeft(0);
        View scrollView = getViewForID(forward?mBelowItemId:mAboveItemId);

        boolean canSwitching=false;
        View mobileView = getViewForID(mMobileItemId);

        if (scrollView != null) {
            Popup p=(Popup)mAdapter.getPopupFromLayout(scrollView);
            if (buttonModel.isVerticalSubPageOrientation()) {
                if (forward ?(mHoverCellCurrentBounds.top >= scrollView.getTop()):(mHoverCellCurrentBounds.top <= scrollView.getTop())) canSwitching=true;
            } else {
                if (forward ?(mHoverCellCurrentBounds.left >= scrollView.getLeft()):(mHoverCellCurrentBounds.left <= scrollView.getLeft())) canSwitching=true;
            }
            if (canSwitching){
                int originalItem = mAdapter.getIndexOfItem(mobileView);
                int switchItem = mAdapter.getIndexOfItem(scrollView);
                // A missing view gives index -1, and swapping an item with itself is skipped.
                if (originalItem!=switchItem&&originalItem!=-1&&switchItem!=-1){
                    int switchPos=indexOfChild(scrollView);
                    // The dragged view takes the neighbour's child slot, so the on-screen order
                    // matches the swap without a rebuild.
                    removeViewInLayout(mobileView);
                    addViewInLayout(mobileView,switchPos,mobileView.getLayoutParams());

                    if (!isWrap){
                        if (switchItem==0) isEndOfScroll=-1;
                        else if (switchItem==mAdapter.getCount()-1) isEndOfScroll=1;
                        else isEndOfScroll=0;
                    }
                    //change our array for the next command
                    buttonModel.swapElements(originalItem,switchItem);
                    mAdapter.swapElements(originalItem,switchItem);
                    //после загрузки не надо присылать обновление повторно
                    isWasReorderEvent=true;
                    Logger.i("SCECommandHandler.sendFromAddress true %s",!isWasReorderEvent);
                    SCECommandHandler.sendFromAddress(buttonModel.getAddressCode(), buttonModel.getAddressPort(), null, true, null, buttonModel.getSubPagesName(), false);
                }
            }
        }
    }

    /**
     * Looks up the ids of the adapter entries either side of the item's current index; they change
     * after every swap, so each drag step refreshes them.
     */
    private void updateNeighborViewsForID(long itemID) {
        int index = mAdapter.getIndexOfItem(getViewForID(itemID));
        mAboveItemId = mAdapter.getIdForIndex(index-1);
        mBelowItemId = mAdapter.getIdForIndex(index + 1);
    }

    /**
     * Linear search through attached children; returns null when the item is not attached, for
     * example after it scrolled out.
     */
    public View getViewForID (long itemID) {
        View v=null;
        for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                long id=mAdapter.getIdForItem(child);
                if (id == itemID) {
                    v= child;
                    break;
                }
            }
        return v;
    }

    /**
     * Builds the hover drawable from a snapshot of the child at its current bounds and records
     * those bounds as the drag's origin.
     */
    private BitmapDrawable getAndAddHoverView(View v) {
        int w = v.getWidth();
        int h = v.getHeight();
        int top = v.getTop();
        int left = v.getLeft();

        Bitmap b = getBitmapWithBorder(v);

        BitmapDrawable drawable = new BitmapDrawable(getResources(), b);

        mHoverCellOriginalBounds = new Rect(left, top, left + w, top + h);
        mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds);

        drawable.setBounds(mHoverCellCurrentBounds);

        return drawable;
    }

    /**
     * Draws the child into an ARGB bitmap and then lays a translucent fill (alpha 100 of 255 with
     * the Paint's default colour) over the subpage area, which starts at the adapter's
     * getSpaceTopLeft on the cross axis.
     */
    private Bitmap getBitmapWithBorder(View v) {
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);

        Rect fillRect ;
        if ( buttonModel.isVerticalSubPageOrientation())
            fillRect= new Rect(mAdapter.getSpaceTopLeft(), 0, bitmap.getWidth(), buttonModel.getSubPageLen());
        else fillRect= new Rect(0, mAdapter.getSpaceTopLeft(), buttonModel.getSubPageLen(), bitmap.getHeight());
        Paint fillPaint = new Paint();
        fillPaint.setAlpha(100);

        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawRect(fillRect, fillPaint);

        return bitmap;
    }

    /**
     * Interpolates each edge of a Rect linearly; e.g. left 0 to 100 at fraction 0.25 gives 25.
     */
    private static final TypeEvaluator<Rect> sBoundEvaluator = new TypeEvaluator<Rect>() {
        public int interpolate(int start, int end, float fraction) {
            return (int)(start + fraction * (end - start));
        }
        @Override
        public Rect evaluate(float fraction, Rect startValue, Rect endValue) {
            return new Rect(interpolate(startValue.left, endValue.left, fraction),
                    interpolate(startValue.top, endValue.top, fraction),
                    interpolate(startValue.right, endValue.right, fraction),
                    interpolate(startValue.bottom, endValue.bottom, fraction));
        }
    };

}
