/*
 * Supplies the subpage list with rows, each an inflated layout that wraps one Popup. popups holds
 * the display order, and popupsByName indexes the same Popup objects by model name; adds and
 * removes update both. When wrapping is on, getCount reports Integer.MAX_VALUE and positions are
 * folded onto popups by modulo, which gives an endless list. Row height and leading padding come
 * from the button model in initSizeParameters. They are computed again only after paddingChanged.
 * The list view calls showPage, delPopup and delPopupByName as subpages come and go.
 */
package com.weltero.tpcontrol.tp4.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

public class SubPageViewAdapter extends BaseAdapter {
    public static final int HALF_MAX_VALUE = 1073741820;
    private LayoutInflater inflater = null;
    private ButtonModel buttonModel;
    private final ArrayList<View> popups = new ArrayList();
    private final TreeMap<String, Popup> popupsByName = new TreeMap();
    private int resourceItemId;
    private SubPageListView subPageListView = null;
    /**
     * getView compares a popup's tag against this constant by reference, so only this same
     * instance marks a popup as newly inserted and forces a fresh row.
     */
    private static final String TAG_NEW = "TAG_NEW";
    private int itemCol1Width = 0;
    private int itemHeight = 0;
    private boolean isWrap = false;
    /**
     * This is non-zero only inside delPopup while wrapping. There it holds the popup count from
     * before the removal, so that getItem folds positions by that count. It is reset to 0 before
     * delPopup returns.
     */
    private int wrapSize = 0;

    /**
     * This runs only while itemHeight < 1, which means on first use or after paddingChanged.
     * bounds is the cross-axis size less the border fill. When bounds exceeds the subpage's cross
     * size, half the excess goes to col1 to centre the subpage. Example: width 300, fills 10+10
     * and subpage width 200 give bounds 280 and col1 40. Otherwise col1 keeps its previous value,
     * which starts at 0.
     */
    private void initSizeParameters() {
        if(this.itemHeight < 1) {
            int bounds = this.buttonModel.isVerticalSubPageOrientation()?this.buttonModel.getWidth():this.buttonModel.getHeight();
            Border border = this.buttonModel.getState(0).getBorder();
            if(border != null) {
                if(this.buttonModel.isVerticalSubPageOrientation()) {
                    bounds -= border.fillLeft + border.fillRight;
                } else {
                    bounds -= border.fillTop + border.fillBottom;
                }
            }

            if(this.buttonModel.isVerticalSubPageOrientation()) {
                if(bounds > this.buttonModel.getSubPageWidth()) {
                    this.itemCol1Width = (bounds - this.buttonModel.getSubPageWidth()) / 2;
                }
            } else if(bounds > this.buttonModel.getSubPageHeight()) {
                this.itemCol1Width = (bounds - this.buttonModel.getSubPageHeight()) / 2;
            }

            // Each row's length along the scroll axis is the subpage length plus the spacing, for
            // example 120 + 10 = 130.
            this.itemHeight = this.buttonModel.getSubPageLen() + this.buttonModel.getSubPageSpacingInPixel();
            this.isWrap = this.buttonModel.getSubPageWrapSubpages();
        }

    }

    public SubPageViewAdapter(Context context, ButtonModel buttonModel, Tp4Player tp4Player, SubPageListView listView) {
        this.buttonModel = buttonModel;
        this.subPageListView = listView;
        // Each adapter keeps its own inflater for the context it was created with.
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The vertical layout is chosen by orientation; getView checks this id to decide which
        // axis gets the fixed row size.
        this.resourceItemId = buttonModel.isVerticalSubPageOrientation()?R.layout.sub_page_view:R.layout.sub_page_item;
        this.initSizeParameters();
        if(buttonModel.getSubPageShowSubpages()) {
            ArrayList subpages = buttonModel.getSubpages();
            if(subpages.size() > 0) {
                Iterator iterator = subpages.iterator();

                while(iterator.hasNext()) {
                    String name = (String)iterator.next();
                    // Names the player has no controller for are skipped, so popups can hold fewer
                    // entries than getSubpages.
                    PageController controller = tp4Player.getSubPageController(name);
                    if(controller != null) {
                        Popup popup = new Popup(context, controller, null);
                        if(popup != null) {
                            this.popups.add(popup);
                            this.popupsByName.put(popup.model.getName(), popup);
                        }
                    }
                }
            }

            this.isWrap = buttonModel.getSubPageWrapSubpages();
        }

    }

    /**
     * Returning false means the list never treats rows as selectable or clickable.
     */
    public boolean isEnabled(int position) {
        return false;
    }

    public int getCount() {
        return this.isWrap?Integer.MAX_VALUE:this.popups.size();
    }

    /**
     * The result is null for a negative position, an empty list, or an unwrapped position past the
     * end. Example: with 3 popups, wrapping on and wrapSize 0, position 7 gives 7 % 3 = 1. During
     * delPopup with wrapSize 4 but only 3 popups left, position 7 gives 3, which is clamped to 2.
     */
    public Object getItem(int position) {
        Object view = null;
        if(position >= 0 && this.popups.size() >= 1) {
            int p = position;
            if(this.isWrap) {
                if(this.wrapSize > 0) {
                    p = position % this.wrapSize;
                    if(p >= this.popups.size()) {
                        p = this.popups.size() - 1;
                    }
                } else if(this.popups.size() > 0) {
                    p = position % this.popups.size();
                }
            }

            if(p < this.popups.size()) {
                view = this.popups.get(p);
            }
        }

        return view;
    }

    public Popup getPopup(int position) {
        Object view = this.getItem(position);
        if(view instanceof Popup) {
            view = (View)view;
        } else {
            view = null;
        }

        return (Popup)view;
    }

    public int getPopupIndex(Object p) {
        return this.popups.indexOf(p);
    }

    /**
     * Rows are tagged with their Popup in getView, so the index is found through the tag. The
     * result is -1 for a null or untagged view.
     */
    public int getIndexOfItem(View view) {
        return view == null?-1:this.getPopupIndex(view.getTag());
    }

    public boolean isLastPosition(int position) {
        Logger.i("isLastPosition %s/%s", new Object[]{Integer.valueOf(position), Integer.valueOf(this.popups.size())});
        return !this.isWrap && position >= this.popups.size();
    }

    /**
     * The id comes from the popup's hashCode, so a popup keeps the same id whichever row or
     * position shows it.
     */
    public long getIdForItem(View view) {
        long id = -1L;
        if(view != null) {
            Object item = view.getTag();
            if(item != null) {
                id = item.hashCode();
            }
        }

        return id;
    }

    /**
     * With wrapping, a position below 0 maps to the last popup, and any position at or past the
     * end maps to 0 rather than using modulo. For example, 3 popups and position 5 give popup 0.
     */
    public long getIdForIndex(int position) {
        long id = -1L;
        int p = position;
        if(this.isWrap) {
            if(position < 0) {
                p = this.popups.size() - 1;
            } else if(position >= this.popups.size()) {
                p = 0;
            }
        }

        if(p >= 0 && p < this.popups.size()) {
            id = this.popups.get(p).hashCode();
        }

        return id;
    }

    public long getItemId(int position) {
        Object item = this.getItem(position);
        return item == null?-1L:item.hashCode();
    }

    /**
     * With wrapping, the list's last visible index is rounded down to a multiple of the popup
     * count, and index is added to it. Example: 3 popups, last visible 10, index 2 gives 10 - 1 +
     * 2 = 11.
     */
    public int getSubPageIndex(int index) {
        int pagePos = index;
        if(this.isWrap) {
            int p = this.popups.size();
            if(p > 0) {
                int lastVisible = this.subPageListView.getLastVisibleIndex();
                p = lastVisible % p;
                lastVisible -= p;
                pagePos = lastVisible + index;
            }
        }

        return pagePos;
    }

    public int getSubPagePosition(int position) {
        return this.isWrap && this.popups.size() > 0?position % this.popups.size():position;
    }

    @Nullable
    public View getView(int i, View view, ViewGroup viewGroup) {
        Logger.i("getView i=%s(%s), view=%s, popups.size()=%s", new Object[]{Integer.valueOf(i), Integer.valueOf(this.getSubPagePosition(i)), view, Integer.valueOf(this.popups.size())});
        // A view may have only one parent, so the popup is first detached from the previous row
        // that held it. Android would throw IllegalStateException on addView otherwise.
        View item = (View)this.getItem(i);
        Popup popup = null;
        if(item instanceof Popup) {
            popup = (Popup)item;
        }

        boolean isInserted = false;
        if(popup != null) {
            popup.powerUp();
            isInserted = popup.getTag() == TAG_NEW;
        }

        // A row is reused only if the recycled view carries a tag and the popup is not marked new.
        boolean newView = isInserted || view == null || view.getTag() == null;
        View inflatedView = view;
        if(newView) {
            inflatedView = inflater.inflate(this.resourceItemId, viewGroup, false);
            LinearLayout row;
            // Vertical rows span the full width with a fixed height, and col1 pads the leading
            // side. The horizontal layout swaps the two axes.
            if(this.resourceItemId == R.layout.sub_page_view) {
                row = (LinearLayout)inflatedView.findViewById(R.id.subPageRow);
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.itemHeight));
                row.setMinimumHeight(this.itemHeight);
                LinearLayout col1 = (LinearLayout)inflatedView.findViewById(R.id.subPageCol1);
                col1.setMinimumWidth(this.itemCol1Width);
            } else {
                row = (LinearLayout)inflatedView.findViewById(R.id.subPageRow);
                row.setLayoutParams(new LinearLayout.LayoutParams(this.itemHeight, LinearLayout.LayoutParams.MATCH_PARENT));
                row.setMinimumWidth(this.itemHeight);
                LinearLayout col1 = (LinearLayout)inflatedView.findViewById(R.id.subPageCol1);
                col1.setMinimumHeight(this.itemCol1Width);
            }
        }

        if(item != null && item.getParent() != null) {
            ViewManager previousParent = (ViewManager)item.getParent();
            previousParent.removeView(item);
        }

        LinearLayout col2 = (LinearLayout)inflatedView.findViewById(R.id.subPageCol2);
        // A reused row still holds its earlier popup in col2, which must be cleared before adding
        // this one.
        if(!newView) {
            col2.removeAllViews();
        }

        if(item != null) {
            col2.addView(item);
            // This tag is what getIndexOfItem, getIdForItem and getPopupFromLayout read back.
            inflatedView.setTag(item);
        }

        return inflatedView;
    }

    private View getContainerView(Popup popup) {
        ViewParent p = null;
        if(popup != null) {
            p = popup.getParent();

            // The loop body is empty: the condition lets p climb exactly one level. The result is
            // the popup's grandparent, or null if the popup or its parent is missing.
            for(int cnt = 0; p != null && ++cnt < 2; p = p.getParent()) {
                ;
            }
        }

        return (View)p;
    }

    public void hideAll() {
        // Turning wrap off makes getCount return the now-empty list size, 0, rather than
        // Integer.MAX_VALUE.
        this.isWrap = false;
        this.popups.clear();
        this.popupsByName.clear();
        this.notifyDataSetChanged();
    }

    public void delPopupByName(String name) {
        if(name != null) {
            Popup p = this.popupsByName.get(name);
            Logger.i("delPopupByName name=%s,p=%s", new Object[]{name, p});
            if(p != null) {
                // Wrapping is only turned off here, when the model no longer asks for it. This
                // method neither notifies the list nor shuts the popup down.
                if(this.isWrap && !this.buttonModel.getSubPageWrapSubpages()) {
                    this.isWrap = false;
                }

                this.popups.remove(p);
                this.popupsByName.remove(p.model.getName());
            }
        }

    }

    public void delPopup(Popup p, View view) {
        Logger.i("onAnimationEnd %s,%s", new Object[]{view, p.model.getName()});
        boolean doNotify = false;
        // Leaving wrap mode changes getCount from Integer.MAX_VALUE to the list size, so only that
        // case notifies the list.
        if(this.isWrap && !this.buttonModel.getSubPageWrapSubpages()) {
            this.isWrap = false;
            doNotify = true;
        }

        if(this.isWrap) {
            this.wrapSize = this.popups.size();
        }

        // The row's tag is cleared first so that the row no longer maps to the popup being
        // removed.
        view.setTag(null);
        this.popups.remove(p);
        this.popupsByName.remove(p.model.getName());
        p.shutDown();
        if(doNotify) {
            this.notifyDataSetChanged();
        }

        this.wrapSize = 0;
    }

    public void showPage(String pageName, int pos, int time, Popup p, boolean left) {
        Logger.i("showPage %s/%s/%s", new Object[]{pageName, pos, time});
        if(p != null) {
            // The first popup is appended, size parameters are computed and wrap mode is read from
            // the model. Later popups are inserted at pos, which must lie between 0 and the size
            // or ArrayList throws.
            if(this.popups.size() < 1) {
                this.popups.add(p);
                this.popupsByName.put(p.model.getName(), p);
                this.initSizeParameters();
                this.isWrap = this.buttonModel.getSubPageWrapSubpages();
                this.notifyDataSetChanged();
            } else {
                this.popups.add(pos, p);
                this.popupsByName.put(p.model.getName(), p);
                // Wrapping is turned on only when the model has the wrap property and its value is
                // true.
                if(this.buttonModel.getSubPageWrapSubpagesProperty() && !this.isWrap && this.buttonModel.getSubPageWrapSubpages()) {
                    this.isWrap = true;
                }

                this.notifyDataSetChanged();
            }
        }

    }

    public void paddingChanged() {
        // Setting itemHeight to -1 forces initSizeParameters to recompute instead of returning
        // early.
        this.itemHeight = -1;
        this.initSizeParameters();
        this.notifyDataSetChanged();
    }

    /**
     * Only the display order changes; popupsByName is keyed by name and stays valid.
     */
    public void swapElements(int idx1, int idx2) {
        Logger.i("swapElements %s/%s", new Object[]{Integer.valueOf(idx1), Integer.valueOf(idx2)});
        View tmp = this.popups.get(idx1);
        this.popups.set(idx1, this.popups.get(idx2));
        this.popups.set(idx2, tmp);
    }

    public View getPopupFromLayout(View v) {
        return (View)(v != null?v.getTag():v);
    }

    public int getSpaceTopLeft() {
        return this.itemCol1Width;
    }

    public Popup setVisibilityForView(View view, int visibility) {
        // A tag that is not a Popup makes this cast throw ClassCastException.
        Popup p = (Popup)this.getPopupFromLayout(view);
        if(p != null) {
            p.setVisibility(visibility);
        }

        return p;
    }
}
