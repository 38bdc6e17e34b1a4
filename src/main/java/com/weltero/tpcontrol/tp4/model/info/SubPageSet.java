package com.weltero.tpcontrol.tp4.model.info;

import com.weltero.tpcontrol.utils.Logger;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Helper class holding a set of subpages, filled through string-based setters.
 */
public class SubPageSet implements Serializable {
    /**
     * Boxed so that a failed parse can leave it null.
     */
    private Integer id;

    private String name;

    private int pgWidth;
    private int pgHeight;

    /**
     * Marks the position in the list where the next subpage should be placed.
     * If the index could not be parsed as a number, this is -1 and the
     * next subpage is not added.
     */
    private int indexForNextItem;

    /**
     * Subpage ids in list order; insert positions come from indexForNextItem.
     */
    private final LinkedList<Integer> items = new LinkedList<>();


    //region Binding setter methods

    public void setId(String sId) {
        try {
            id = Integer.valueOf(sId);
        } catch (NumberFormatException e) {
            Logger.d("%s", e.toString());
            id = null;
        }
    }

    public void setPageWidth(String sPageWidth) {
        try {
            pgWidth = Integer.valueOf(sPageWidth);
        } catch (NumberFormatException e) {
            Logger.d("%s", e.toString());
            pgWidth = 0;
        }
    }

    public void setPageHeight(int pageHeight) {
        pgHeight = pageHeight;
    }

    /**
     * Inserts at indexForNextItem, shifting later entries: items [5, 7], index 1, id 9 gives [5,
     * 9, 7]. The index is not advanced, and it starts at 0. An index above the list size makes
     * LinkedList.add throw IndexOutOfBoundsException.
     */
    public void addSubPage(String subpageId) {
        if (indexForNextItem != -1) {
            Integer id;
            try {
                id = Integer.valueOf(subpageId);
            } catch (NumberFormatException e) {
                Logger.d("%s", e.toString());
                // A bad id also blocks every later add until setIndexForNextItem receives a valid
                // number.
                indexForNextItem = -1;
                return;
            }

            items.add(indexForNextItem, id);
        }
    }

    /**
     * Integer.valueOf accepts only decimal; anything else sets -1 and disables adds.
     */
    public void setIndexForNextItem(String sIndexForNextItem) {
        try {
            indexForNextItem = Integer.valueOf(sIndexForNextItem);
        } catch (NumberFormatException e) {
            Logger.d("%s", e.toString());
            indexForNextItem = -1;
        }
    }
    //endregion Binding setter methods


    //region Property getters and setters.

    public Integer getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPageWidth() {
        return pgWidth;
    }

    public void setPageWidth(int pgWidth) {
        this.pgWidth = pgWidth;
    }

    public int getPageHeight() {
        return pgHeight;
    }

    public void setPageHeight(String sPageHeight) {
        try {
            pgHeight = Integer.valueOf(sPageHeight);
        } catch (NumberFormatException e) {
            Logger.d("%s", e.toString());
            pgHeight = 0;
        }
    }

    /**
     * Returns the live list; SubPageSetMarshaller fills it in place when reading.
     */
    public List<Integer> getItems() {
        return items;
    }

    @Override
    public String toString() {
        return "SubPageSet " + id + ":"
                + name + "-"
                + pgWidth + "x" + pgHeight + ". " + items + "\n";
    }
    //endregion Property getters and setters.
}
