/*
 * Shows Hashtable records either in one ExpandableListView fed from items or, when items is null,
 * as a scrolling stack of section headers built from folderData "subfolders", each header followed
 * by its own list. Loads from loadWithDataProvider, loadNewData and the afterLoad callbacks fill
 * items, shaped by an optional template and filter, and then either build the views with drawList
 * or refresh them through reloadTable. Each list's DataAdapter turns records into group-only
 * CellRendererView rows, using the layout each record selects. reloadTable merges repeated calls
 * in a worker thread that posts to reloadHandler. Clicks toggle rowSelected and cellSelected on
 * records and post the configured action to rowActionHandler 20 ms later, unless the appearing
 * flag blocks it.
 */
package fentero.ANDROID;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.developerlife.Utils.LayoutUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * List screen built on PROTO. items, folderData, variables, config, act and view are inherited
 * rather than declared here. drawList sizes listViews, sectionLayouts and sectionOffsets together,
 * so an index that is valid in one of them is valid in the others.
 */
public class XLIST extends PROTO {

    /**
     * Images come from loadCachedImage, the same call drawList uses for dividers and the table
     * background.
     */
    @Override
    public Drawable getImage(String theName) throws Exception {
        return loadCachedImage(theName);
    }

    @Override
    protected final void resetState() {
        try {
            for (int i = 0; i < listViews.length; i++) {
                System.out.println("RELEASE SECTION LIST " + i);
                DataAdapter adapter = (DataAdapter) listViews[i].getExpandableListAdapter();
                if (adapter != null) {
                    adapter.releaseViews();
                }
            }
        }
        catch (Exception e) {
            System.out.println("RELEASE SECTION:" + e.toString());
        }
        // After this, scrolltobottom and gotosection in sendEvent find scrollLayout null and do
        // not scroll.
        scrollLayout = null;
        indexLayout = null;
        rootLayout = null;
        listViews = null;
        items = null;
        sectionLayouts = null;
        folderData = null;
        super.resetState();
        return;
    }

    /**
     * Every event goes to super.sendEvent first. The command is lower-cased, so matching ignores
     * case, and a missing command becomes "", which matches no branch. setnewdata and setvalues
     * get no local handling. afterEvent is read before the super call and passed to doAction once
     * the branch finishes, for every command including unknown ones. Exceptions are logged, and
     * the method returns true in every case.
     */
    @Override
    public boolean sendEvent(Hashtable theEvent) {
        try {
            String command = (String) theEvent.get("command");
            if (command != null) {
                command = command.toLowerCase();
            }
            else {
                command = "";
            }
            Hashtable afterEvent = (Hashtable) theEvent.get("afterEvent");
            super.sendEvent(theEvent);
            System.out.println("PROCESS XLIST EVENT:" + theEvent);
            if (!command.equals("setnewdata") && !command.equals("setvalues")) {
                if (command.equals("addnewrecord")) {
                    Hashtable extra = (Hashtable) theEvent.get("extra");
                    if (extra != null) {
                        addNewRecord((Hashtable) extra.get("parameter"));
                    }
                }
                else if (command.equals("scrolltobottom")) {
                    // In single-list mode the last row is selected. Otherwise the scroll view
                    // moves to the bottom edge of the last section header, because sectionLayouts
                    // holds the header views rather than the lists.
                    if (listMode == 0) {
                        if (items != null) {
                            listViews[0].setSelection(items.length - 1);
                        }
                    }
                    else {
                        Object[] sList = (Object[]) folderData.get("subfolders");
                        if (sList != null && sList.length >= 0 && scrollLayout != null) {
                            int bottom = ((View) sectionLayouts[sList.length - 1]).getBottom();
                            scrollLayout.smoothScrollTo(0, bottom);
                        }
                    }
                }
                else if (command.equals("updaterows")) {
                    MANAGER.getInt(theEvent, "rowNum", -1);
                    MANAGER.getInt(theEvent, "sectionNum", 0);
                    // Rows are matched by conditions: every item whose evaluateViewConditions
                    // result is "YES" receives all keys of record through putAll, which overwrites
                    // equal keys. One reload follows the loop. Nothing happens when items is null.
                    String conditions = (String) MANAGER.getProp(theEvent, "conditions");
                    Hashtable record = (Hashtable) MANAGER.getProp(theEvent, "record");
                    if (items != null) {
                        for (int i = 0; i < items.length; i++) {
                            if (evaluateViewConditions(conditions, (Hashtable) items[i]).equals("YES")) {
                                ((Hashtable) items[i]).putAll(record);
                            }
                        }
                        reloadTable();
                    }
                }
                else if (command.equals("deleterows")) {
                    int rowNum = MANAGER.getInt(theEvent, "rowNum", -1);
                    MANAGER.getInt(theEvent, "sectionNum", 0);
                    String conditions = (String) MANAGER.getProp(theEvent, "conditions");
                    MANAGER.log("DELETEROW " + rowNum);
                    if (items != null) {
                        // A non-negative rowNum removes just that index, whatever conditions says.
                        // For example, five items and rowNum 2 leave four, and old rows 3 and 4
                        // move to 2 and 3. A negative rowNum instead drops every item whose
                        // conditions evaluate to "YES".
                        if (rowNum >= 0) {
                            Vector newItems = new Vector();
                            for (int i = 0; i < items.length; i++) {
                                if (i != rowNum) {
                                    newItems.add(items[i]);
                                }
                            }
                            items = newItems.toArray();
                            if (items == null) {
                                items = new Object[0];
                            }
                        }
                        else {
                            Vector newItems = new Vector();
                            for (int i = 0; i < items.length; i++) {
                                if (!evaluateViewConditions(conditions, (Hashtable) items[i]).equals("YES") && i != rowNum) {
                                    newItems.add(items[i]);
                                }
                            }
                            items = newItems.toArray();
                            if (items == null) {
                                items = new Object[0];
                            }
                        }
                        reloadTable();
                    }
                }
                else if (command.equals("deleteselected")) {
                    deleteSelected();
                }
                else if (command.equals("addnewdata")) {
                    // The event's dataProvider is copied, and only the copy's "parameter" is
                    // replaced by the variable-applied version. selectedSection records which
                    // section the fetched rows belong to; afterLoadNewData reads it in section
                    // mode.
                    Hashtable newDataProvider = new Hashtable((Hashtable) theEvent.get("dataProvider"));
                    Hashtable newParam = (Hashtable) newDataProvider.get("parameter");
                    selectedSection = MANAGER.getInt(theEvent, "section", -1);
                    if (newParam != null) {
                        newDataProvider.put("parameter", (Hashtable) applyAllVariables(newParam, null));
                    }
                    loadWithAction(newDataProvider, "addNewData");
                    MANAGER.log("checkLoadData");
                }
                else if (command.equals("gotosection")) {
                    // Moves the scroll view so the top of the chosen section header reaches its
                    // top. The index buttons made in drawList send this command with their section
                    // number. A negative or missing value does nothing.
                    int sectionNum = MANAGER.getInt(theEvent, "value", -1);
                    if (sectionNum >= 0 && scrollLayout != null) {
                        int top = ((View) sectionLayouts[sectionNum]).getTop();
                        scrollLayout.smoothScrollTo(0, top);
                    }
                }
                else if (command.equals("setobjectvalues")) {
                    // setObjectValues writes the values into variables. The list is redrawn only
                    // when refresh is "YES", so other senders must reload themselves.
                    Hashtable values = (Hashtable) theEvent.get("values");
                    String refresh = (String) theEvent.get("refresh");
                    setObjectValues(values);
                    if (refresh != null && refresh.equals("YES")) {
                        reloadTable();
                    }
                }
                else if (command.equals("enteredit")) {
                    setEditing(true);
                }
                else if (command.equals("selectrow")) {
                    // With easySelect present in config the row is centred first. onItemSelected
                    // then updates its selection and may run its action.
                    int rowNum = MANAGER.getInt(theEvent, "value", -1);
                    if (rowNum >= 0) {
                        if ((String) config.get("easySelect") != null) {
                            scrollTo(rowNum, "easySelect");
                        }
                        onItemSelected(rowNum);
                    }
                }
                else if (command.equals("easyselect")) {
                    // The action comes from the event, falling back to config's easySelectAction,
                    // and has variables applied against the chosen record before handleEvent runs
                    // it. Unlike selectrow, this leaves the row's selection flags alone.
                    int rowNum = MANAGER.getInt(theEvent, "value", -1);
                    if (rowNum >= 0 && items != null) {
                        scrollTo(rowNum, "center");
                        Hashtable easySelectAction = (Hashtable) theEvent.get("easySelectAction");
                        if (easySelectAction == null) {
                            easySelectAction = (Hashtable) config.get("easySelectAction");
                        }
                        if (easySelectAction != null) {
                            Hashtable appliedAction = (Hashtable) applyAllVariables(easySelectAction, (Hashtable) items[rowNum]);
                            handleEvent(act, appliedAction, (Hashtable) items[rowNum]);
                        }
                    }
                }
                else if (command.equals("leaveedit")) {
                    setEditing(false);
                }
                else if (command.equals("unselectall")) {
                    unselectAll();
                }
                else if (command.equals("reloaddata")) {
                    reloadTable();
                }
                else if (command.equals("reloadtemplate")) {
                    System.out.println("reloadTemplate event");
                    reloadTemplate();
                }
                else if (command.equals("refresh")) {
                    refreshData();
                }
                else if (command.equals("dismissmodal")) {
                    navigationController.dismissModal(theEvent);
                }
            }
            // Runs after handled and unhandled commands alike, so an afterEvent can chain another
            // action onto any event.
            if (afterEvent != null) {
                doAction(act, afterEvent);
            }
        }
        catch (Exception e) {
            MANAGER.log("XLIST SendEvent " + e.toString());
        }
        return true;
    }

    /**
     * Group-only adapter: every record is a group and no group has children, so rows never expand.
     * Cells are built as CellRendererView from the layouts in rowLayouts and cached per position
     * in cellViews.
     */
    class DataAdapter extends BaseExpandableListAdapter {

        /**
         * In single-list mode this is the same array object as XLIST.items whenever bindListeners
         * or setRowsData supplied it, so writes through setItem are visible in items too.
         */
        Object[] rows = null;
        private Context context;
        /**
         * getGroupView compares it with a position when it calls display. setSelected keeps it
         * equal to the outer selectedRow.
         */
        private int selectedRow;
        /**
         * Counts getGroupView calls outside memory-manager mode; setRowsData puts it back to zero
         * when new rows arrive.
         */
        public int maxRow = 0;
        BaseExpandableListAdapter listAdapter;
        /**
         * The config table handed to bindListeners. Record layouts are looked up in it by the name
         * getRecordLayout returns, and the list-wide selectionStyle and selectionColor are read
         * from it.
         */
        Hashtable rowLayouts;
        /**
         * Keys are positions as text, e.g. "3". Entries are only replaced, never removed, so a
         * position keeps its cell across data changes unless getGroupView rebuilds it.
         */
        private Hashtable cellViews;

        final XLIST getOuter() {
            return XLIST.this;
        }

        /**
         * With rows null, getGroupCount reports zero. Each cached cell then drops its component
         * tables, while the cells themselves stay in cellViews.
         */
        public void releaseViews() {
            rows = null;
            Object[] theCells = cellViews.values().toArray();
            for (int i = 0; i < theCells.length; i++) {
                ((CellRendererView) theCells[i]).releaseObjects();
            }
        }

        /**
         * The adapter installs itself on v before rows and layouts are stored. listAdapter keeps a
         * handle that display puts into each cell's layout table.
         */
        public DataAdapter(Context context, ExpandableListView v, Hashtable theRowLayouts, Object[] theRows) {
            System.currentTimeMillis();
            this.context = context;
            listAdapter = this;
            cellViews = new Hashtable();
            v.setAdapter(this);
            try {
                rowLayouts = theRowLayouts;
                rows = theRows;
            }
            catch (Exception e) {
            }
        }

        /**
         * Redraws the cached cell for position r. Positions never rendered have no cell and are
         * skipped. display takes the look from the record's rowSelected and cellSelected flags.
         */
        public void setDisplay(int r) {
            CellRendererView currentCellView = (CellRendererView) cellViews.get(r + "");
            if (currentCellView != null) {
                currentCellView.display(r, true);
            }
        }

        /**
         * getChildrenCount is zero, so these child methods only complete the adapter interface and
         * are not used for content.
         */
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            return 0;
        }

        /**
         * Positions at or past the end, and every position while rows is null, give null instead
         * of throwing.
         */
        public Object getGroup(int groupPosition) {
            if (rows == null || groupPosition >= rows.length) {
                return null;
            }
            return rows[groupPosition];
        }

        public int getGroupCount() {
            if (rows == null) {
                return 0;
            }
            else {
                return rows.length;
            }
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return null;
        }

        /**
         * Ids equal positions, which stay unique within one rows array.
         */
        public boolean hasStableIds() {
            return true;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Two paths. With memoryManager, a position's cell is built and displayed once and then
         * returned unchanged, so later data changes reach it only through setDisplay. Otherwise
         * the cached cell is reused while its recordLayout still matches the record's layout name,
         * rebuilt when it does not, and redisplayed on every call. convertView is only the
         * fallback when something throws, for example when a position has no record and cellView
         * stays null.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            CellRendererView cellView = null;
            try {
                if (memoryManager) {
                    cellView = (CellRendererView) cellViews.get(groupPosition + "");
                    if (cellView == null) {
                        Hashtable row = (Hashtable) getItem(groupPosition);
                        cellView = new CellRendererView(row, groupPosition);
                        cellViews.put(groupPosition + "", cellView);
                        cellView.display(groupPosition, selectedRow == groupPosition);
                    }
                    return cellView;
                }
                else {
                    maxRow++;
                    final Hashtable row = (Hashtable) getItem(groupPosition);

                    if (row != null) {
                        cellView = (CellRendererView) cellViews.get(groupPosition + "");
                        if (cellView != null) {
                            // Recomputed on every call because a record's _layout field, or what
                            // layoutSelector resolves to, can change with its data.
                            String theRecordLayout = getRecordLayout(row);
                            String cellRecordLayout = cellView.recordLayout;
                            rowLayouts.get(theRecordLayout);
                            // rebuild the cell when the record now uses another layout
                            if (!theRecordLayout.equals(cellRecordLayout)) {
                                MANAGER.log("MAKE CELL");
                                cellView = new CellRendererView(row, groupPosition);
                                cellViews.put(groupPosition + "", cellView);
                            }
                            else {
                                MANAGER.log("REUSE CELL");
                            }
                        }
                        else {
                            cellView = new CellRendererView(row, groupPosition);
                            cellViews.put(groupPosition + "", cellView);
                        }
                    }
                    cellView.display(groupPosition, selectedRow == groupPosition);
                    return cellView;
                }
            }
            catch (Exception e) {
                return convertView;
            }
        }

        /**
         * Replaces the rows reference and tells the list to query counts and views again. Cached
         * cells keep their positions, so the cell at position 2 shows the new row 2 the next time
         * it is displayed.
         */
        public void setNewData(Object[] newData) {
            rows = newData;
            notifyDataSetChanged();
        }

        /**
         * Keeps the adapter's selected row and the outer selectedRow in step, then asks the list
         * to redraw.
         */
        public void setSelected(int position) {
            selectedRow = position;
            XLIST.this.selectedRow = position;
            notifyDataSetChanged();
        }

        /**
         * Forwards to the cell's own selectCell, so the view must be a CellRendererView. Returns
         * true when any selection view settings apply.
         */
        public boolean selectCell(View cellView, boolean selected) throws Exception {
            boolean rc = false;
            CellRendererView currentCellView = (CellRendererView) cellView;
            rc = currentCellView.selectCell(selected);
            return rc;
        }

        public long getItemId(int location) {
            return location;
        }

        /**
         * Same bounds rule as getGroup. The click listeners use it to fetch the record at a
         * clicked position.
         */
        public Object getItem(int location) {
            if (rows == null || location >= rows.length) {
                return null;
            }
            else {
                return rows[location];
            }
        }

        /**
         * No bounds check; callers pass indexes taken from the same array. In single-list mode
         * this also writes into items.
         */
        public void setItem(int location, Object theValue) {
            rows[location] = theValue;
        }

        /**
         * One row view. The TableLayout holds cellContainer, which holds contentLayout.
         * contentLayout's children are added in this order: backgroundLayout,
         * selectedBackgroundLayout, nativeLayout with the record's components, accessoryLayout and
         * editingAccessoryLayout, so later ones draw above earlier ones. The constructor builds
         * these once from the record's layout; display rebinds data and sets the edit and
         * selection state.
         */
        class CellRendererView extends TableLayout {

            public boolean cellSelected = false;
            public boolean selectNo = false;
            /**
             * Components built into nativeLayout by buildComponents. display binds data into them,
             * and selectCell applies view settings to them.
             */
            public Hashtable cellobjects;
            private Hashtable cellLayout;
            private Hashtable cellStyle;
            /**
             * Layout name this cell was built for. getGroupView compares it with the record's
             * current layout name to decide whether the cell can be reused.
             */
            public String recordLayout;
            private int rowIndex = -1;
            private int cellSelectionStyle = 0;
            private int cellSelectionColor = 0xffffc600;
            private int accessoryType = 0;
            private int cellBackgroundColor = 0xffffffff;
            private int cellRowColor = 0xffffffff;
            private int tableCellStyle = 0;
            private XAbsLayout contentLayout = null;
            private XAbsLayout nativeLayout = null;
            private XAbsLayout accessoryLayout = null;
            private XAbsLayout backgroundLayout = null;
            private XAbsLayout selectedBackgroundLayout = null;
            private XAbsLayout editingAccessoryLayout = null;
            /**
             * View settings from the layout. When both exist, normal-mode display selects through
             * them instead of background colours.
             */
            private Hashtable whenSelected = null;
            private Hashtable whenDeSelected = null;
            private Hashtable accessoryView = null;
            private Hashtable backgroundView = null;
            private Hashtable selectedBackgroundView = null;
            private Hashtable editingAccessoryView = null;
            private Hashtable accessoryObjects = null;
            private Hashtable editingAccessoryObjects = null;
            private XAbsLayout cellContainer;
            private XLIST.DataAdapter adapter;

            /**
             * Drops only the component tables; the views stay in their layouts.
             */
            public void releaseObjects() {
                accessoryObjects = null;
                editingAccessoryObjects = null;
                cellobjects = null;
            }

            public CellRendererView(Hashtable row, int rowIndex) {
                super(context);
                adapter = XLIST.DataAdapter.this;
                String step = "01";
                this.rowIndex = rowIndex;
                try {
                    recordLayout = getRecordLayout(row);
                    // The template is copied so that the mainTitle, secondaryTitle and listAdaptor
                    // entries added later change only this cell's table, not the shared config
                    // entry.
                    Hashtable layoutTemplate = (Hashtable) rowLayouts.get(recordLayout);
                    if (layoutTemplate != null) {
                        cellLayout = new Hashtable(layoutTemplate);
                    }
                    // Without a layout under that name, the cell falls back to a single label
                    // bound to "title".
                    if (cellLayout == null) {
                        cellLayout = new Hashtable();
                        Hashtable labelComponent = new Hashtable();
                        labelComponent.put("type", "label");
                        labelComponent.put("bind", "title");
                        cellLayout.put("title", labelComponent);
                    }
                    cellStyle = (Hashtable) cellLayout.get("cellStyle");
                    if (cellStyle != null) {
                        tableCellStyle = MANAGER.getInt(cellStyle, "tableCellStyle", tableCellStyle);

                    }
                    // mainTitle and secondaryTitle name record fields. Each becomes a label
                    // component under its own key, positioned "10,0,-1,20" and "10,20,-1,20". If
                    // componentsOrder exists and does not already contain the key, the key is put
                    // in front. secondaryTitle is handled first, so "icon" becomes
                    // "secondaryTitle,icon" and then "mainTitle,secondaryTitle,icon". The presence
                    // test is a substring match.
                    String mainTitle = (String) cellLayout.get("mainTitle");
                    String secondaryTitle = (String) cellLayout.get("secondaryTitle");
                    if (secondaryTitle != null) {
                        Hashtable titleComponent = new Hashtable();
                        titleComponent.put("type", "label");
                        titleComponent.put("pos", "10,20,-1,20");
                        titleComponent.put("bind", secondaryTitle);
                        cellLayout.put("secondaryTitle", titleComponent);
                        String theLayout = (String) cellLayout.get("componentsOrder");
                        if (theLayout != null) {
                            if (theLayout.indexOf("secondaryTitle") < 0) {
                                theLayout = "secondaryTitle," + theLayout;
                                cellLayout.put("componentsOrder", theLayout);
                            }
                        }
                    }
                    if (mainTitle != null) {
                        Hashtable titleComponent = new Hashtable();
                        titleComponent.put("type", "label");
                        titleComponent.put("pos", "10,0,-1,20");
                        titleComponent.put("bind", mainTitle);
                        cellLayout.put("mainTitle", titleComponent);
                        String theLayout = (String) cellLayout.get("componentsOrder");
                        if (theLayout != null) {
                            if (theLayout.indexOf("mainTitle") < 0) {
                                theLayout = "mainTitle," + theLayout;
                                cellLayout.put("componentsOrder", theLayout);
                            }
                        }
                    }
                    step = "04";
                    whenSelected = (Hashtable) cellLayout.get("whenSelected");
                    whenDeSelected = (Hashtable) cellLayout.get("whenDeSelected");
                    accessoryView = (Hashtable) cellLayout.get("accessoryView");
                    backgroundView = (Hashtable) cellLayout.get("backgroundView");
                    selectedBackgroundView = (Hashtable) cellLayout.get("selectedBackgroundView");
                    editingAccessoryView = (Hashtable) cellLayout.get("editingAccessoryView");

                    // Style and colour start from the list-wide config, with the outer
                    // selectionStyle as the default; cellStyle values then override them.
                    cellSelectionStyle = MANAGER.getInt(rowLayouts, "selectionStyle", selectionStyle);
                    cellSelectionColor = MANAGER.getColor(rowLayouts, "selectionColor", cellSelectionColor);
                    // Both colours are set from "0,0,0,0" before cellStyle is read, so the
                    // 0xffffffff field defaults are not what the checks below see. With a
                    // cellStyle, backgroundcolor and rowcolor are read without defaults, and a
                    // rowcolor equal to 0xffffffff takes the backgroundcolor value.
                    cellRowColor = cellBackgroundColor = MANAGER.getColor("0,0,0,0");
                    if (cellStyle != null) {
                        cellSelectionStyle = MANAGER.getInt(cellStyle, "selectionStyle", cellSelectionStyle);
                        if (cellStyle.get("selectionColor") != null) {
                            cellSelectionColor = MANAGER.getColor(cellStyle, "selectionColor");
                        }
                        accessoryType = MANAGER.getInt(cellStyle, "accessoryType", accessoryType);
                        cellBackgroundColor = MANAGER.getColor(cellStyle, "backgroundcolor");
                        cellRowColor = MANAGER.getColor(cellStyle, "rowcolor");
                        if (cellRowColor == 0xffffffff) {
                            cellRowColor = cellBackgroundColor;
                        }
                        MANAGER.getProp(cellStyle, "layer");
                    }
                    // The inner try keeps a failure while building any layer from skipping the row
                    // background colour set after it.
                    String subStep = "01 ";
                    try {
                        cellContainer = new XAbsLayout(adapter.context, (Hashtable) null);
                        // cellContainer gets cellBackgroundColor unless that equals 0xffffffff.
                        if (cellBackgroundColor != 0xffffffff) {
                            cellContainer.setBackgroundColor(cellBackgroundColor);

                        }
                        contentLayout = new XAbsLayout(adapter.context, (Hashtable) null);
                        if (backgroundView != null) {
                            backgroundLayout = new XAbsLayout(adapter.context, (Hashtable) null);
                            // Each optional layer gets its own XAbsLayout and is built from its
                            // layout table against the row, with rowIndex and this cell. The first
                            // argument is true here because a newly made layout's inflated flag is
                            // false.
                            adapter.getOuter().buildComponents((!backgroundLayout.inflated), adapter.getOuter().act, backgroundLayout, backgroundView, adapter.getOuter().entityPlist, row, null, rowIndex, this);
                            contentLayout.addView(backgroundLayout, backgroundView);

                        }
                        if (selectedBackgroundView != null) {
                            selectedBackgroundLayout = new XAbsLayout(adapter.context, (Hashtable) null);
                            adapter.getOuter().buildComponents((!selectedBackgroundLayout.inflated), adapter.getOuter().act, selectedBackgroundLayout, selectedBackgroundView, adapter.getOuter().entityPlist, row, null, rowIndex, this);
                            selectedBackgroundLayout.setVisibility(View.INVISIBLE);
                            contentLayout.addView(selectedBackgroundLayout, selectedBackgroundView);
                        }

                        if (cellLayout != null) {
                            // A "nativelayout" name is looked up as a layout resource, and only an
                            // id above zero is inflated. The inflated layout is flagged, so
                            // buildComponents receives false for it. Without a resource a plain
                            // XAbsLayout is used.
                            String nativeLayoutName = (String) cellLayout.get("nativelayout");
                            nativeLayout = null;
                            if (nativeLayoutName != null) {
                                int resID = MANAGER.getAppDel().getResourceID("layout", nativeLayoutName);
                                if (resID > 0) {
                                    nativeLayout = (XAbsLayout) MANAGER.getInflater().inflate(resID, null);
                                    if (nativeLayout != null) {
                                        nativeLayout.inflated = true;

                                    }
                                }
                            }
                            if (nativeLayout == null) {
                                nativeLayout = new XAbsLayout(adapter.context, (Hashtable) null);
                            }

                            cellobjects = adapter.getOuter().buildComponents((!nativeLayout.inflated), adapter.getOuter().act, nativeLayout, cellLayout, adapter.getOuter().entityPlist, row, null, rowIndex, this);
                            // Row height comes from getRowHeight for this layout and record,
                            // in layout units converted to pixels. The outer addView uses the same
                            // height.
                            contentLayout.addView(nativeLayout, TableLayout.LayoutParams.FILL_PARENT,
                                    MANAGER.toPixel(adapter.getOuter().getRowHeight(cellLayout, row)));

                        }
                        else {
                            nativeLayout = new XAbsLayout(adapter.context, (Hashtable) null);
                            System.out.println("cellLayout not defined ");
                        }
                        // The accessory starts visible; display hides it in edit mode.
                        if (accessoryView != null) {
                            accessoryLayout = new XAbsLayout(adapter.context, (Hashtable) null);
                            accessoryObjects = adapter.getOuter().buildComponents((!accessoryLayout.inflated), adapter.getOuter().act, accessoryLayout, accessoryView, adapter.getOuter().entityPlist, row, null, rowIndex, this);
                            accessoryLayout.setVisibility(View.VISIBLE);

                            contentLayout.addView(accessoryLayout, accessoryView);

                        }
                        // The editing accessory starts hidden; display shows it only in edit mode.
                        if (editingAccessoryView != null) {

                            editingAccessoryLayout = new XAbsLayout(adapter.context, (Hashtable) null);
                            editingAccessoryObjects = adapter.getOuter().buildComponents((!editingAccessoryLayout.inflated), adapter.getOuter().act, editingAccessoryLayout, editingAccessoryView, adapter.getOuter().entityPlist, row, null, rowIndex, this);
                            editingAccessoryLayout.setVisibility(View.INVISIBLE);
                            contentLayout.addView(editingAccessoryLayout, editingAccessoryView);

                        }
                        // contentLayout fills cellContainer in both directions.
                        cellContainer.addView(contentLayout, new TableRow.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT));
                        addView(cellContainer, TableLayout.LayoutParams.FILL_PARENT, MANAGER.toPixel(adapter.getOuter().getRowHeight(cellLayout, row)));

                    }
                    catch (Exception e) {
                        System.out.println("CREATE ROW UI FAIL " + subStep + ":" + e.toString());
                    }
                    // Without a row colour the cell gets 0xffffff. Its alpha byte is zero, so the
                    // cell itself is transparent.
                    if (cellRowColor != 0xffffffff) {
                        setBackgroundColor(cellRowColor);

                    }
                    else {
                        setBackgroundColor(0xffffff);
                    }
                }
                catch (Exception e) {
                    // Failures outside the inner try are logged with step: "01" for the layout and
                    // title setup, "04" once the selection settings are being read. The row is
                    // logged as well.
                    MANAGER.log("ROW " + step + ":" + e.toString() + ":" + row);
                }
            }

            /**
             * Rebinds from adapter.rows[row], not from the record the cell was built with, so a
             * reused cell shows whatever record now sits at that position. The look follows the
             * record's rowSelected and cellSelected flags.
             */
            public void display(int row, boolean selected) {
                String step = "01 ";
                try {

                    Hashtable rowData = (Hashtable) adapter.rows[row];

                    // The adapter is put into the layout table on each call, before
                    // applyLayoutData receives that table.
                    cellLayout.put("listAdaptor", adapter.listAdapter);

                    try {
                        // cellobjects is null when building nativeLayout failed or after
                        // releaseObjects. Binding is then skipped with a log line.
                        if (cellobjects != null) {
                            adapter.getOuter().applyLayoutData(cellobjects, cellLayout, adapter.getOuter().entityPlist, rowData, row);
                        } else {
                            MANAGER.log("cellLayout not defined yet");
                        }

                    }
                    catch (Exception e) {
                        MANAGER.log("APPLYROW " + e.toString() + ":" + rowData.toString());
                    }
                    // An optional adjustListCell table, with variables applied from this record,
                    // is passed to the app delegate together with nativeLayout and the cell's
                    // components after binding.
                    Hashtable adjustListCell = (Hashtable) cellLayout.get("adjustListCell");
                    if (adjustListCell != null) {
                        adjustListCell = (Hashtable) adapter.getOuter().applyAllVariables(adjustListCell, rowData);
                        MANAGER.getAppDel().adjustListCell(adjustListCell, nativeLayout, cellobjects);
                    }

                    if (adapter.getOuter().editMode) {
                        // edit mode shifts the cell content to the right
                        if (accessoryLayout != null) {
                            accessoryLayout.setVisibility(View.INVISIBLE);
                        }

                        // The four values are the position handed to moveView for nativeLayout.
                        // Edit mode uses 30 as the first value, normal mode uses 0, and the other
                        // three are the same in both.
                        Double[] thePos = new Double[4];

                        thePos[0] = new Double(30);
                        thePos[1] = new Double(0);
                        thePos[2] = new Double(-1);
                        thePos[3] = new Double(-2);
                        contentLayout.moveView(nativeLayout, thePos);

                        // The editing accessory is shown and styled from the record. rowSelected
                        // null or "NO" applies its whenDeSelected settings, and "YES" applies
                        // whenSelected. Any other value applies neither and keeps the previous
                        // look.
                        if (editingAccessoryView != null) {

                            Hashtable whenView = null;
                            String rowSelected = (String) rowData.get("rowSelected");
                            editingAccessoryLayout.setVisibility(View.VISIBLE);
                            if ((rowSelected == null) || (rowSelected.equals("NO"))) {
                                whenView = (Hashtable) editingAccessoryView.get("whenDeSelected");
                                if (whenView != null) {

                                    MANAGER.applyViewSettings(editingAccessoryLayout, editingAccessoryObjects, whenView);

                                }
                            }
                            else
                            if (rowSelected.equals("YES")) {
                                whenView = (Hashtable) editingAccessoryView.get("whenSelected");
                                if (whenView != null) {
                                    MANAGER.applyViewSettings(editingAccessoryLayout, editingAccessoryObjects, whenView);
                                }
                            }
                        }

                    }
                    else {
                        Double[] thePos = new Double[4];
                        thePos[0] = new Double(0);
                        thePos[1] = new Double(0);
                        thePos[2] = new Double(-1);
                        thePos[3] = new Double(-2);
                        // Normal mode puts nativeLayout back at first value 0, shows the accessory
                        // again and hides the editing accessory.
                        contentLayout.moveView(nativeLayout, thePos);

                        if (accessoryLayout != null) {
                            accessoryLayout.setVisibility(View.VISIBLE);

                        }
                        if (editingAccessoryLayout != null) {
                            editingAccessoryLayout.setVisibility(View.INVISIBLE);
                        }

                        // With both selection tables defined, rowSelected chooses between them:
                        // null or "NO" deselects, "YES" selects, and other values leave the cell
                        // as it is.
                        if ((whenSelected != null) && (whenDeSelected != null)) {
                            String rowSelected = (String) rowData.get("rowSelected");
                            if ((rowSelected == null) || (rowSelected.equals("NO"))) {
                                selectCell(false);
                            }
                            else
                            if (rowSelected.equals("YES")) {
                                selectCell(true);
                            }

                        }
                        else {
                            // no selection views defined - select by cell colour
                            String cellSelected = (String) rowData.get("cellSelected");
                            // A selection style of zero or less leaves the background untouched.
                            // Otherwise cellSelected null or "NO" restores the row colour, or
                            // white when none was set. "YES" uses cellSelectionColor for style 1
                            // and 0xffdddddd for any other positive style.
                            if (cellSelectionStyle <= 0) {
                                return;

                            }
                            if ((cellSelected == null) || (cellSelected.equals("NO"))) {
                                if (cellRowColor != 0xffffffff) {
                                    setBackgroundColor(cellRowColor);

                                }
                                else {
                                    setBackgroundColor(Color.WHITE);
                                }
                            }
                            else
                            if (cellSelected.equals("YES")) {
                                if (cellSelectionStyle == 1) {
                                    setBackgroundColor(cellSelectionColor);

                                }
                                else {
                                    setBackgroundColor(0xffdddddd);
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    System.out.println(" cell display " + step + ":" + e.toString());
                }
            }

            /**
             * Applies selection state to the accessory layers and nativeLayout, and returns true
             * when any of the views needed for that state exists. In edit mode the accessory is
             * hidden and the editing accessory gets its whenSelected or whenDeSelected settings.
             * In normal mode the accessory is shown with its own settings, and nativeLayout gets
             * the cell's whenSelected or whenDeSelected table. Background layers are not switched
             * here.
             */
            public boolean selectCell(boolean selected) throws Exception {
                boolean rc = false;
                Hashtable viewSetting;
                cellSelected = selected;
                if (cellSelected) {
                    if (adapter.getOuter().editMode) {
                        if (editingAccessoryView != null) {
                            rc = true;
                            viewSetting = (Hashtable) editingAccessoryView.get("whenSelected");
                            if (viewSetting != null) {
                                MANAGER.applyViewSettings(editingAccessoryLayout, editingAccessoryObjects, viewSetting);
                            }
                        }
                        if (accessoryLayout != null) {
                            accessoryLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                    else {
                        if (accessoryView != null) {
                            rc = true;
                            accessoryLayout.setVisibility(View.VISIBLE);
                            viewSetting = (Hashtable) accessoryView.get("whenSelected");
                            if (viewSetting != null) {
                                MANAGER.applyViewSettings(accessoryLayout, accessoryObjects, viewSetting);
                            }

                        }
                        if (whenSelected != null) {
                            rc = true;
                            MANAGER.applyViewSettings(nativeLayout, cellobjects, whenSelected);

                        }
                    }
                }
                else {
                    if (adapter.getOuter().editMode) {
                        if (accessoryLayout != null) {
                            accessoryLayout.setVisibility(View.INVISIBLE);
                        }
                        if (editingAccessoryView != null) {
                            rc = true;
                            viewSetting = (Hashtable) editingAccessoryView.get("whenDeSelected");
                            if (viewSetting != null) {
                                MANAGER.applyViewSettings(editingAccessoryLayout, editingAccessoryObjects, viewSetting);
                            }
                        }

                    }
                    else {
                        if (accessoryView != null) {
                            rc = true;
                            accessoryLayout.setVisibility(View.VISIBLE);

                            viewSetting = (Hashtable) accessoryView.get("whenDeSelected");
                            if (viewSetting != null) {
                                MANAGER.applyViewSettings(accessoryLayout, accessoryObjects, viewSetting);
                            }
                        }
                        if (whenDeSelected != null) {
                            rc = true;
                            MANAGER.applyViewSettings(nativeLayout, cellobjects, whenDeSelected);
                        }
                    }
                }
                return rc;

            }
        }
    }
    /**
     * One list per section, or a single entry in single-list mode; drawList recreates the array.
     */
    ExpandableListView listViews[];
    /**
     * Header view of each section, used as the scroll target by gotosection and scrolltobottom.
     */
    XLayout sectionLayouts[];
    int listMode = 0;   // 0: one section, 1: multiple sections
    int selectionStyle;   // 0: no style 1: whole row 
    /**
     * Passed to setCacheColorHint. When config gives -1, drawList uses the "1,1,1,0" colour
     * instead.
     */
    private int hintColor = 0x1ffffff;
    /**
     * "YES" makes onAppear clear cellSelected flags. Taken from the last clicked action, else
     * MANAGER.gStyle, else "YES".
     */
    private String selectNo;
    /**
     * One title per section: the section's indexField value, or "" when it has none. drawList
     * turns the titles into index buttons.
     */
    private Vector indexTitles;
    private String indexField;
    /**
     * Start of each section in layout units: entry i+1 adds section i's list height plus one
     * divider per row.
     */
    int sectionOffsets[];
    /**
     * Section that addnewdata targets. At -1, afterLoadNewData's section branch does nothing.
     */
    private int selectedSection = -1;
    /**
     * drawList reads this again from config, and a section's sectionStyle can override it for that
     * section.
     */
    private int dividerHeight = 1;
    private String divider;
    public boolean editing = false;
    /**
     * Actions for the first row becoming selected and the last one being deselected, in edit mode
     * and in normal mode. The click paths read them from config again on each use.
     */
    private Hashtable rowSelected;
    private Hashtable rowUnSelected;
    private Hashtable rowSelectedInNormal;
    private Hashtable rowUnSelectedInNormal;
    /**
     * Templates resolved against a record to name its action, cell layout or section layout. They
     * are used only when the record or section lacks _action or _layout.
     */
    private String actionSelector;
    private String layoutSelector;
    private String sectionLayoutSelector;
    /**
     * Read by display, selectCell and both click paths; changed through setEditing.
     */
    boolean editMode = false;
    /**
     * One reload task, reused across successive threads; see reloadTable.
     */
    private reloadTableData reloadTask;
    private boolean reloadTemplateOnRefresh;
    private Thread reloadThread;
    /**
     * Run by ScrollListener when a drag starts and while the last row is visible.
     */
    Hashtable onScrollStart;
    Hashtable onEndOfList;

    /**
     * Debounce worker: sleeps 10 ms per unit of delay, then posts what 0 to reloadHandler, so
     * reloadRows runs on that handler's thread. reloadTable sets delay back to 3 while the thread
     * lives, so the reload happens about 30 ms after the last call.
     */
    public class reloadTableData implements Runnable {

        public int delay = 0;
        private XLIST owner;

        /**
         * The 10 set here is replaced by reloadTable's 3 before any thread starts.
         */
        public reloadTableData() {
            owner = XLIST.this;
            delay = 10;
        }

        /**
         * Adds two units, capped at 10: 7 becomes 9, and 9 becomes 10.
         */
        public void reload() {
            delay++;
            delay++;
            if (delay > 10) {
                delay = 10;
            }
        }

        public void run() {
            // An exception, including an interruption while sleeping, skips the post and is only
            // logged.
            try {
                while (delay > 0) {
                    Thread.sleep(10);
                    delay--;

                }

                Message msg = Message.obtain();
                msg.what = 0;
                owner.reloadHandler.sendMessage(msg);
            }
            catch (Exception e) {
                System.out.println("loadData run1 " + e.toString());
            }
        }
    }

    /**
     * The first call makes the task and its thread. While that thread still counts down, a call
     * only resets the count to 3, postponing the pending reload instead of starting a second one.
     * After the thread has ended, the same task runs on a new thread. Five calls 10 ms apart
     * therefore give one reload about 30 ms after the last.
     */
    protected final void reloadTable() {
        try {
            MANAGER.log("reloadTable");
            if (reloadThread == null) {
                reloadTask = new reloadTableData();
                reloadTask.delay = 3;             
                reloadThread = new Thread(reloadTask);

                reloadThread.start();
            }
            else
            if (reloadThread.isAlive()) {
                reloadTask.delay = 3;
            }
            else {
                reloadTask.delay = 3;
                reloadThread = new Thread(reloadTask);                
                reloadThread.start();
            }

        }
        catch (Exception e) {
            MANAGER.log("RELOAD ERROR 01" + e.toString());
        }
    }

    /**
     * Runs on reloadHandler's thread. In listMode 0 the current items go to the existing adapter
     * and the visible rows are invalidated; with no list yet, drawList builds one. In listMode 1
     * the whole view is rebuilt with drawList, after items are rebuilt from the template when
     * reloadTemplateWhenRefresh was "YES". It stops early when folderData is null.
     */
    protected final void reloadRows() {
        String step = "01";
        try {
            if (listMode == 0) {
                step = "02";
                ExpandableListView listView = listViews[0];
                if (listView != null) {
                    setRowsData(listView, items);
                    step = "03";
                    listView.invalidateViews();
                }
                else {
                    step = "04";
                    drawList();
                }
            }
            else
            if (listMode == 1) {
                if (folderData == null) {
                    return;
                }
                if (reloadTemplateOnRefresh) {
                    reloadTemplateData();
                }
                drawList();
            }
        }
        catch (Exception e) {
            MANAGER.log("RELOAD ERROR 02 " + step + ":" + e.toString());
        }
    }

    /**
     * Forwards group clicks to processItemClick with the record from its adapter and its section
     * number, which is -1 for the single list. Returning true reports the click as handled, so the
     * list does not expand the group itself.
     */
    public class ItemListener implements ExpandableListView.OnGroupClickListener {

        private Hashtable clickTemplate;
        private Context context;
        private int sectionNum = -1;
        private DataAdapter adapter = null;
        private XLIST owner;

        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            System.out.println("GROUPCLICK " + parent + ":" + parent.getAdapter());
            owner.processItemClick(parent.getExpandableListAdapter(), v, groupPosition, id, context, clickTemplate, (Hashtable) adapter.getItem(groupPosition), sectionNum);
            return true;
        }

        public ItemListener(Context theContext, Hashtable clickTemplate, DataAdapter theAdapter, int sectionNum) {
            owner = XLIST.this;
            adapter = theAdapter;
            this.clickTemplate = clickTemplate;
            context = theContext;
            this.sectionNum = sectionNum;
        }
    }

    /**
     * The DataAdapter attaches itself to theListView in its constructor. The same clickTemplate,
     * which both callers pass as config, serves as the adapter's row layouts and as the listeners'
     * template. The scroll listener is attached only when config exists.
     */
    private void bindListeners(Context theContext, ExpandableListView theListView, Hashtable clickTemplate, Object[] theItems, int sectionNum) {
        DataAdapter dataAdapter = new DataAdapter(theContext, theListView, clickTemplate, theItems);

        theListView.setOnGroupClickListener(
                new ItemListener(theContext, clickTemplate, dataAdapter, sectionNum));

        theListView.setOnItemLongClickListener(
                new LongItemListener(theContext, clickTemplate, dataAdapter, sectionNum));
        if (config != null) {
            theListView.setOnScrollListener(
                    new ScrollListener(theContext, clickTemplate, dataAdapter, sectionNum));
        }
    }

    /**
     * Needs items. A negative selectedRow counts as row 0, so with nothing selected the first call
     * selects row 1. At the last row nothing happens.
     */
    public void selectNext() {
        if (selectedRow < 0) {
            selectedRow = 0;
        }
        if (selectedRow < (items.length - 1)) {
            onItemSelected(selectedRow + 1);
        }
    }

    /**
     * Does nothing at row 0 or when nothing is selected.
     */
    public void selectPrev() {
        if (selectedRow > 0) {
            onItemSelected(selectedRow - 1);
        }
    }

    /**
     * Applies dataOptions' template to the current variables again and replaces items with the
     * filtered array at listName, "tabledata" by default. Without a template, items stay as they
     * are. reloadRows calls this directly; reloadTemplate also schedules a reload.
     */
    protected void reloadTemplateData() throws Exception {
        Hashtable useTemplate = null;
        useTemplate = (Hashtable) dataOptions.get("template");

        if (useTemplate != null) {
            useTemplate = (Hashtable) applyTemplate(useTemplate, variables);
            String listName = (String) dataProvider.get("listName");
            if (listName == null) {
                listName = "tabledata";
            }
            if (useTemplate != null) {
                items = filterRecords((Object[]) getTargetValue(listName, useTemplate));
            }
        }
    }

    /**
     * Same derivation as reloadTemplateData, followed by reloadTable even when there is no
     * template.
     */
    protected void reloadTemplate() throws Exception {
        System.out.println("reloadTemplate:");

        Hashtable useTemplate = null;
        useTemplate = (Hashtable) dataOptions.get("template");

        if (useTemplate != null) {
            useTemplate = (Hashtable) applyTemplate(useTemplate, variables);
            String listName = (String) dataProvider.get("listName");
            if (listName == null) {
                listName = "tabledata";
            }
            if (useTemplate != null) {
                items = filterRecords((Object[]) getTargetValue(listName, useTemplate));
            }
        }
        reloadTable();

    }

    /**
     * display and the click paths read editMode, so the reload redraws every visible cell in the
     * new mode.
     */
    private void setEditing(boolean theFlag) {
        System.out.println("setEditing " + theFlag);
        editMode = theFlag;
        reloadTable();
    }

    /**
     * Removes "order" from the caller's table, then writes each remaining value to its key after
     * resolving that key against variables. There is no reload here; sendEvent reloads when
     * refresh is "YES".
     */
    @Override
    public void setObjectValues(Hashtable theValues) {
        theValues.remove("order");
        Enumeration eValues = theValues.keys();
        while (eValues.hasMoreElements()) {
            String key = (String) eValues.nextElement();
            Object newText = theValues.get(key);
            key = (String) resolveVariables(variables, key);
            setTargetValue(key, newText, variables);
        }

    }

    /**
     * Removes rowSelected from every record in items and from every section's records, then
     * schedules a reload. cellSelected is left in place. Each section table must carry a
     * "subfolders" array.
     */
    private void unselectAll() {
        int i;
        if (items != null) {
            for (i = 0; i < items.length; i++) {
                Hashtable r = (Hashtable) items[i];
                r.get("rowSelected");
                r.remove("rowSelected");
                items[i] = r;
            }
        }
        if (folderData != null) {
            Object[] sList = (Object[]) folderData.get("subfolders");
            if (sList != null) {
                for (i = 0; i < sList.length; i++) {
                    Hashtable theFolder = (Hashtable) sList[i];
                    Object[] subfolders = (Object[]) theFolder.get("subfolders");
                    for (int j = 0; j < subfolders.length; j++) {
                        Hashtable rd = (Hashtable) subfolders[j];
                        rd.remove("rowSelected");
                        subfolders[j] = rd;
                    }
                    theFolder.put("subfolders", subfolders);
                    sList[i] = theFolder;
                }
                folderData.put("subfolders", sList);

            }
        }
        reloadTable();
    }

    /**
     * A null list adds nothing. With existing items the arrays are joined, so three items plus two
     * give five, with the new ones at 3 and 4, and a reload is scheduled. With no items the new
     * list is copied and drawList builds the view at once.
     */
    protected final void appendList(Object[] newList) {
        try {
            if (newList == null) {
                return;
            }
            if (items != null) {
                Object[] newItems = new Object[newList.length + items.length];
                System.arraycopy(items, 0, newItems, 0, items.length);
                System.arraycopy(newList, 0, newItems, items.length, newList.length);
                items = newItems;
                reloadTable();
            }
            else {
                items = new Object[newList.length];
                System.arraycopy(newList, 0, items, 0, newList.length);
                drawList();
            }
        }
        catch (Exception e) {
            System.out.println("addNewList exception " + e.toString());
        }
    }

    /**
     * Keeps rows whose rowSelected is missing or "NO". "YES" and any other value are removed. With
     * items null, nothing happens and no reload is scheduled.
     */
    private void deleteSelected() {
        if (items != null) {
            Vector newItems = new Vector();
            for (int i = 0; i < items.length; i++) {
                Hashtable r = (Hashtable) items[i];
                String selectedFlag = (String) r.get("rowSelected");
                if ((selectedFlag == null) || (selectedFlag.equals("NO"))) {
                    newItems.add(r);
                }
            }
            items = newItems.toArray();
            if (items == null) {
                items = new Object[0];

            }
            reloadTable();

        }

    }

    /**
     * A null record is ignored. Otherwise the record goes at index items.length of the old list
     * and a reload is scheduled. An empty list starts with the record and is drawn at once.
     */
    public void addNewRecord(Hashtable newRecord) throws Exception {
        if (newRecord != null) {
            if (items != null) {
                Object[] newItems = new Object[items.length + 1];
                System.arraycopy(items, 0, newItems, 0, items.length);
                newItems[items.length] = newRecord;
                items = newItems;
                reloadTable();
            }
            else {
                items = new Object[1];
                items[0] = newRecord;
                drawList();
            }
        }

    }

    /**
     * Field initializers of this class, including lockClickTime and the three Handlers, run after
     * super(...) returns, so the lines below see them. lockClickTime becomes config's "lockclick",
     * with MANAGER.listLockTime as the default. memoryManager turns on for "YES" or when
     * MANAGER.listMemManager is set.
     */
    public XLIST(Context context, String plistStr, Hashtable config, Hashtable extraData, XNavigationController theNavigationController, Hashtable passedLayout) throws Exception {
        super(context, plistStr, config, extraData, theNavigationController, passedLayout);

        lockClickTime = MANAGER.getReal(this.config, "lockclick", lockClickTime);

        memoryManagerValue = (String) this.config.get("memoryManager");
        if (memoryManagerValue != null) {
            if (memoryManagerValue.equals("YES")) {
                memoryManager = true;
            }
        }
        if (!memoryManager) {
            memoryManager = MANAGER.listMemManager;
        }

    }

    /**
     * Same post-super setup as the first constructor.
     */
    public XLIST(Context context, String plistStr, Hashtable config, Hashtable extraData, XNavigationController theNavigationController) throws Exception {
        super(context, plistStr, config, extraData, theNavigationController);
        lockClickTime = MANAGER.getReal(this.config, "lockclick", lockClickTime);

        memoryManagerValue = (String) this.config.get("memoryManager");
        if (memoryManagerValue != null) {
            if (memoryManagerValue.equals("YES")) {
                memoryManager = true;
            }
        }
        if (!memoryManager) {
            memoryManager = MANAGER.listMemManager;
        }

    }

    /**
     * Same post-super setup as the first constructor.
     */
    public XLIST(Context context, String plistStr, Hashtable config, Hashtable extraData) throws Exception {
        super(context, plistStr, config, extraData);
        lockClickTime = MANAGER.getReal(this.config, "lockclick", lockClickTime);

        memoryManagerValue = (String) this.config.get("memoryManager");
        if (memoryManagerValue != null) {
            if (memoryManagerValue.equals("YES")) {
                memoryManager = true;
            }
        }
        if (!memoryManager) {
            memoryManager = MANAGER.listMemManager;
        }

    }

    /**
     * Same setup, reading this.config after super(context, param).
     */
    public XLIST(Context context, Hashtable param, Hashtable config) throws Exception {
        super(context, param);

        lockClickTime = MANAGER.getReal(this.config, "lockclick", lockClickTime);

        memoryManagerValue = (String) this.config.get("memoryManager");
        if (memoryManagerValue != null) {
            if (memoryManagerValue.equals("YES")) {
                memoryManager = true;
            }
        }
        if (!memoryManager) {
            memoryManager = MANAGER.listMemManager;
        }
    }

    /**
     * With a dataProvider and no newData: a passedRecord provider reads fieldName from extraData's
     * recorddata, or through getTargetValue when recorddata is absent, and passes the result to
     * afterReloadData. Any other provider type is fetched with loadWithAction("reloadData"), using
     * a copy whose parameter has variables applied. Otherwise newData goes to afterReloadData with
     * theData as options. A passedRecord without extraData or fieldName does nothing.
     */
    public void loadNewData(Hashtable theData) throws Exception {
        if ((theData.get("dataProvider") != null) && (theData.get("newData") == null)) {
            dataProvider = (Hashtable) theData.get("dataProvider");
            String dataType = (String) dataProvider.get("type");
            if ((dataType != null) && (dataType.equals("passedRecord"))) {
                String fieldName = (String) dataProvider.get("fieldName");

                if ((extraData != null) && (fieldName != null)) {

                    Hashtable recordData = (Hashtable) extraData.get("recorddata");
                    Object theTarget = null;
                    if (recordData != null) {
                        theTarget = MANAGER.getProp(recordData, fieldName);
                    }
                    else {
                        theTarget = getTargetValue(fieldName, null);
                    }
                    // Only the top level is copied: the table or array is new, but the records
                    // inside are still the ones in extraData.
                    if (MANAGER.isKindOfClass(theTarget, "Hashtable")) {
                        Hashtable newTarget = new Hashtable((Hashtable) theTarget);

                        theTarget = newTarget;
                    }
                    else
                    if (MANAGER.isKindOfClass(theTarget, "Ljava")) {
                        Object newTarget[] = new Object[((Object[]) theTarget).length];
                        System.arraycopy(theTarget, 0, newTarget, 0, ((Object[]) theTarget).length);
                        theTarget = newTarget;
                    }
                    afterReloadData(theTarget, dataProvider);
                    return;
                }

            }
            else {
                Hashtable newParam = (Hashtable) dataProvider.get("parameter");
                if (newParam != null) {
                    newParam = (Hashtable) applyAllVariables(newParam, null);
                }
                Hashtable newDataProvider = new Hashtable(dataProvider);
                if (newParam != null) {
                    newDataProvider.put("parameter", newParam);
                }
                MANAGER.log("newDataProvider " + newDataProvider);
                loadWithAction(newDataProvider, "reloadData");
                MANAGER.log("checkLoadData");
            }
        }
        else {
            Hashtable fetchedData = (Hashtable) theData.get("newData");
            if (fetchedData != null) {
                afterReloadData(fetchedData, theData);
            }
        }
    }

    /**
     * Walks the tree depth first. Each record named recordName gets key set and schedules a
     * reload, and every other record is searched through its own subfolders, so matches at any
     * depth all change. A null value or a missing subfolders array stops the walk at that level.
     */
    private boolean setValueInSubfolders(Hashtable data, String recordName, String key, Object value) {
        Object[] subfolders = (Object[]) data.get("subfolders");
        if ((subfolders != null) && (value != null)) {

            for (int i = 0; i < subfolders.length; i++) {
                Hashtable r = (Hashtable) subfolders[i];
                String currentRecordName = (String) r.get("_recordName");
                if ((currentRecordName != null) && (currentRecordName.equals(recordName))) {
                    r.put(key, value);
                    reloadTable();
                }
                else {
                    this.setValueInSubfolders(r, recordName, key, value);
                }
            }

        }
        return false;
    }

    /**
     * In items, only the first record with a matching _recordName changes. folderData is searched
     * only when items is null, and there every match changes.
     */
    protected final void setRecordValue(String recordName, String key, Object value) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                Hashtable r = (Hashtable) items[i];
                String currentRecordName = (String) r.get("_recordName");
                if ((currentRecordName != null) && (currentRecordName.equals(recordName))) {
                    r.put(key, value);
                    reloadTable();
                    return;
                }
            }
        }
        else
        if (folderData != null) {
            setValueInSubfolders(folderData, recordName, key, value);
        }
    }

    /**
     * With xmlData in config, variables are replaced from its plist and nothing is redrawn.
     * Otherwise config's dataProvider is fetched again as "reloadData". With neither, nothing
     * happens.
     */
    protected final void refreshData() throws Exception {
        xmlData = (String) config.get("xmlData");
        if (xmlData != null) {
            variables = new XMLPROP(xmlData).getPlist();
        }
        else {
            dataProvider = (Hashtable) config.get("dataProvider");
            if (dataProvider != null) {
                loadWithAction(dataProvider, "reloadData");
            }
        }
    }

    /**
     * Initial load. Providers other than passedRecord are fetched through
     * loadWithAction("loadData"), with the applied parameter placed in a copy of the provider.
     * passedRecord reads fieldName from extraData's recorddata through getTargetValue, copies the
     * top level and goes straight to afterLoadData. A null provider still calls loadWithAction
     * with null. passedRecord without extraData or fieldName stops without loading.
     */
    protected final void loadWithDataProvider(Hashtable tmp) throws Exception {
        if (tmp != null) {
            dataProvider = tmp;
            String dataType = (String) dataProvider.get("type");
            if ((dataType == null) || (!dataType.equals("passedRecord"))) {
                Hashtable newParam = (Hashtable) dataProvider.get("parameter");
                if (newParam != null) {
                    newParam = (Hashtable) applyAllVariables(newParam, null);
                }
                Hashtable newDataProvider = new Hashtable(dataProvider);
                if (newParam != null) {
                    newDataProvider.put("parameter", newParam);
                }
                loadWithAction(newDataProvider, "loadData");
                return;
            }
            String fieldName = (String) dataProvider.get("fieldName");
            System.out.println("PassedRecord:" + fieldName + ":" + (extraData != null));
            if ((extraData != null) && (fieldName != null)) {
                Hashtable recordData = (Hashtable) extraData.get("recorddata");
                Object theTarget = null;
                if (recordData != null) {
                    theTarget = getTargetValue(fieldName, recordData);
                }
                else {
                    theTarget = getTargetValue(fieldName, null);
                }
                if (MANAGER.isKindOfClass(theTarget, "Hashtable")) {
                    Hashtable newTarget = new Hashtable((Hashtable) theTarget);

                    theTarget = newTarget;
                }
                else
                if (MANAGER.isKindOfClass(theTarget, "Ljava")) {
                    System.out.println("XLIST PASSED ARRAY:" + ((Object[]) theTarget).length);
                    Object newTarget[] = new Object[((Object[]) theTarget).length];
                    System.arraycopy(theTarget, 0, newTarget, 0, ((Object[]) theTarget).length);
                    theTarget = newTarget;
                }
                afterLoadData(theTarget, dataProvider);
                return;

            }
        }
        else {
            loadWithAction((Hashtable) null, "loadData");
        }
    }

    /**
     * Builds lData and layoutTable from config, then fills items. With options, a Hashtable result
     * becomes variables and is reshaped by the options' template, and items is the filtered array
     * at listName; an array result is wrapped in variables under "tabledata" and filtered; other
     * types leave items unchanged. Without options, an array is used unfiltered and anything else
     * gives an empty list. Title and prompt are then resolved, and drawList builds the views.
     * Errors are logged and rethrown.
     */
    @Override
    public void afterLoadData(Object newList, Hashtable newDataOptions) throws Exception {
        String step = "01";
        try {
            if (config != null) {
                Object v = config.get("localVariables");
                // localVariables may be plist text or a table. Either way, variables are applied
                // from the variables in place before this load replaces them.
                if (v != null) {
                    if (MANAGER.isKindOfClass(v, "String")) {
                        lData = (Hashtable) applyAllVariables(new XMLPROP((String) v).getPlist(), variables);
                    }
                    else {
                        lData = (Hashtable) applyAllVariables((Hashtable) v, variables);
                    }
                }
                layoutTable = (Hashtable) applyAllVariables((Hashtable) config.get("landscapeLayout"), variables);
            }

            step = "01a";

            // A null result becomes an empty table and takes the Hashtable route.
            if (newList == null) {
                newList = new Hashtable();
            }
            step = "01b";
            template = null;

            // Stored before any filtering, because filterRecords reads the filter from
            // dataOptions.
            dataOptions = newDataOptions;
            step = "01c " + newDataOptions;
            if ((newDataOptions != null) && (MANAGER.isKindOfClass(newDataOptions, "Hashtable"))) {
                step = "01d";
                if (MANAGER.isKindOfClass(newList, "Hashtable")) {
                    if (newList != null) {
                        variables = (Hashtable) newList;
                    }
                    template = (Hashtable) newDataOptions.get("template");
                    if (template != null) {
                        newList = (Hashtable) applyTemplate(template, (Hashtable) newList);
                    }
                    String listName = (String) newDataOptions.get("listName");
                    if (listName == null) {
                        listName = new String("tabledata");
                    }
                    if (newList != null) {
                        items = (filterRecords((Object[]) getTargetValue(listName, (Hashtable) newList)));
                    }
                }
                else
                if (MANAGER.isKindOfClass(newList, "Ljava")) {
                    variables = new Hashtable();
                    variables.put("tabledata", newList);

                    items = filterRecords((Object[]) newList);
                    System.out.println("ARRAY SOURCE:" + items.length);
                }
                else {
                    System.out.println("afterLoadData encounters unknow dataType:" + newList);
                }
            }
            else {
                step = "01d";
                if ((newList != null) && (MANAGER.isKindOfClass(newList, "Ljava"))) {
                    items = (Object[]) newList;
                }
                else {
                    items = new Object[0];
                }
            }
            step = "03";
            // The title is resolved against the new variables and then has inline variables
            // expanded. setTitle runs even when the title is null.
            title = (String) MANAGER.getProp(config, "title");
            titleFrame = MANAGER.getIntArray(config, "titlePos");
            if (title != null) {
                title = (String) resolveVariables(variables, title);

                title = expandInlineVariables(title);
            }

            setTitle();


            // Prompt sources in order: config "prompt", then MANAGER.gStyle's prompt, where
            // "$page" is replaced by plistUrl. After resolution, "none" or "" means no prompt.
            prompt = (String) MANAGER.getProp(config, "prompt");
            if (prompt == null) {
                if (MANAGER.gStyle != null) {
                    prompt = (String) MANAGER.gStyle.get("prompt");
                    if ((prompt != null) && (prompt.equals("$page"))) {
                        prompt = plistUrl;
                    }
                }
            }

            step = "04";
            if (prompt != null) {
                prompt = (String) resolveVariables(variables, prompt);
            }
            if ((prompt != null) && ((prompt.equals("none")) || (prompt.length() == 0))) {
                prompt = null;
            }

            drawList();
        }
        catch (Exception e) {
            System.out.println("Exception list afterLoadData " + step + ":" + e.toString());
            throw e;
        }

    }

    /**
     * Adds fetched rows to what is shown. In listMode 0 the rows come from listName, then
     * fieldName, then "tabledata" in the template-applied result, or straight from an array
     * result. Otherwise they go into the section at selectedSection, whose "subfolders" receives
     * the new array. The join needs at least one existing row. A reload is scheduled at the end,
     * even after a logged exception.
     */
    @Override
    public void afterLoadNewData(Object newList, Hashtable newDataOptions) throws Exception {
        String step = "01";
        try {
            template = null;

            dataOptions = newDataOptions;
            if (listMode == 0) {
                if ((newList == null) || (MANAGER.isKindOfClass(newList, "Hashtable"))) {
                    template = (Hashtable) newDataOptions.get("template");
                    if (template != null) {
                        if (newList != null) {
                            variables = (Hashtable) newList;
                        }
                        newList = (Hashtable) applyTemplate(template, (Hashtable) newList);
                    }
                    String listName = (String) newDataOptions.get("listName");

                    if (listName == null) {
                        listName = (String) newDataOptions.get("fieldName");
                    }
                    if (listName == null) {
                        listName = new String("tabledata");
                    }
                    Object[] rc = filterRecords((Object[]) getTargetValue(listName, (Hashtable) newList));
                    MANAGER.log("ADDNEW:" + rc + ":" + getTargetValue(listName, (Hashtable) newList));

                    // the last row of the current list is replaced by the new rows
                    Object newItems[] = new Object[rc.length + items.length - 1];
                    // For example, five current rows and three new ones give seven: rows 0 to 3
                    // are kept and the new rows fill 4 to 6.
                    System.arraycopy(items, 0, newItems, 0, items.length - 1);
                    System.arraycopy(rc, 0, newItems, (items.length - 1), rc.length);
                    if (newList != null) {
                        items = newItems;
                    }
                }
                else {
                    variables = new Hashtable();
                    variables.put(newList, "tabledata");
                    Object[] rc = filterRecords((Object[]) newList);
                    Object newItems[] = new Object[rc.length + items.length - 1];
                    System.arraycopy(items, 0, newItems, 0, items.length - 1);
                    System.arraycopy(rc, 0, newItems, (items.length - 1), rc.length);
                    if (newList != null) {
                        items = newItems;
                    }

                }
            }
            else {
                // multiple sections
                if ((selectedSection >= 0) && (folderData != null)) {
                    // Runs only with a section chosen by addnewdata and folderData present. The
                    // same last-row replacement applies to that section's records.
                    Object[] sList = (Object[]) folderData.get("subfolders");
                    Object[] sItems = null;
                    Hashtable subFolder = null;
                    step = "02";
                    if (sList != null) {
                        subFolder = (Hashtable) sList[selectedSection];
                        if (subFolder != null) {
                            sItems = (Object[]) subFolder.get("subfolders");
                        }

                    }
                    step = "03";
                    if (sItems != null) {


                        if (MANAGER.isKindOfClass(newList, "Hashtable")) {
                            if (newList != null) {
                                step = "04";
                                variables = (Hashtable) newList;
                                template = (Hashtable) newDataOptions.get("template");
                                if (template != null) {
                                    newList = (Hashtable) applyTemplate(template, (Hashtable) newList);
                                }
                                step = "05";
                                String listName = (String) newDataOptions.get("listName");
                                if (listName == null) {
                                    listName = new String("tabledata");
                                }
                                Object rc[] =
                                        (Object[]) getTargetValue(listName, (Hashtable) newList);
                                if (rc != null) {
                                    rc = filterRecords(rc);
                                    step = "06" + ":" + rc.length;
                                    Object newItems[] = new Object[rc.length + sItems.length - 1];
                                    step = step + " 07" + ":" + newItems.length;
                                    System.arraycopy(sItems, 0, newItems, 0, sItems.length - 1);
                                    System.arraycopy(rc, 0, newItems, sItems.length - 1, rc.length);
                                    step = "08";
                                    subFolder.put("subfolders", newItems);
                                }

                            }
                        }
                        else {
                            variables = new Hashtable();
                            variables.put(newList, "tabledata");
                            Object[] rc = filterRecords((Object[]) newList);
                            Object newItems[] = new Object[rc.length + sItems.length - 1];
                            System.arraycopy(sItems, 0, newItems, 0, sItems.length - 1);
                            System.arraycopy(rc, 0, newItems, sItems.length - 1, rc.length);
                            subFolder.put("subfolders", newItems);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("afterLoadNewData:" + step + ":" + newList + ":" + e.toString());

        }
        reloadTable();


    }

    /**
     * Replaces items outright. Null inputs become empty tables. A table result becomes variables,
     * gets the template and supplies the array at listName; any other result is cast to an array
     * and filtered. The view is refreshed through reloadTable rather than rebuilt.
     */
    @Override
    public void afterReloadData(Object newList, Hashtable newDataOptions) throws Exception {
        if (newList == null) {
            newList = new Hashtable();
        }
        if (newDataOptions == null) {
            newDataOptions = new Hashtable();
        }
        dataOptions = newDataOptions;
        template = null;
        if (MANAGER.isKindOfClass(newList, "Hashtable")) {
            if (newList != null) {
                variables = (Hashtable) newList;
            }
            template = (Hashtable) newDataOptions.get("template");
            if (template != null) {
                newList = (Hashtable) applyTemplate(template, (Hashtable) newList);
            }

            String listName = (String) newDataOptions.get("listName");
            if (listName == null) {
                listName = new String("tabledata");
            }

            items = filterRecords(filterRecords((Object[]) getTargetValue(listName, (Hashtable) newList)));
        }
        else {
            variables = new Hashtable();
            variables.put(newList, "tabledata");
            items = filterRecords((Object[]) newList);
        }
        reloadTable();
    }

    /**
     * Returns records unchanged unless dataOptions carries a "filter", in which case filterList
     * produces the result. Callers set dataOptions before calling.
     */
    private Object[] filterRecords(Object[] records) {

        if (dataOptions != null) {
            String filter = (String) dataOptions.get("filter");
            MANAGER.log("fiter " + filter + ":" + records);
            if (filter != null) {
                return filterList(records, filter);
            }
            return records;
        }
        return records;
    }

    /**
     * Builds a new table from a template table, resolving against theRecord. String entries go
     * through replaceVariables and are dropped when that gives null. Table entries with both
     * arraySource and recordType turn the source array into an array of tables. Other table
     * entries are applied recursively, and array entries are handled element by element below. A
     * template that is not a table is returned as it is. A null template, or any exception, gives
     * null.
     */
    protected final Object applyTemplate(Object aTemplate, Hashtable theRecord) {
        String info = "00";
        try {
            if (aTemplate != null) {

                if (MANAGER.isKindOfClass(aTemplate, "Hashtable")) {
                    Hashtable oL = new Hashtable();
                    Enumeration e = ((Hashtable) aTemplate).keys();
                    while (e.hasMoreElements()) {
                        String eKey = (String) e.nextElement();
                        Object eT = ((Hashtable) aTemplate).get(eKey);
                        if (MANAGER.isKindOfClass(eT, "String")) {
                            Object resolveValue = replaceVariables(theRecord, ((String) eT), false);
                            if (resolveValue != null) {
                                oL.put(eKey, resolveValue);
                            }
                        }
                        else if (MANAGER.isKindOfClass(eT, "Hashtable")) {
                            String arraySource = (String) ((Hashtable) eT).get("arraySource");
                            Hashtable recordType = (Hashtable) ((Hashtable) eT).get("recordType");
                            String viewCondition = (String) ((Hashtable) eT).get("viewCondition");
                            // For example, a source of three elements (two tables, one failing
                            // viewCondition, and one string) gives a two-element array: the
                            // recordType copy of the passing table, then a table holding the
                            // string under "value".
                            if ((arraySource != null) && (recordType != null)) {
                                Object listContent = getTargetValue(arraySource, theRecord);
                                if (MANAGER.isKindOfClass(listContent, "Ljava")) {
                                    Object[] tmpContent = (Object[]) listContent;
                                    try {

                                        if (MANAGER.isKindOfClass(tmpContent, "Ljava")) {
                                            Vector filterContent = new Vector();
                                            for (int cI = 0; cI < tmpContent.length; cI++) {
                                                if (MANAGER.isKindOfClass(tmpContent[cI], "Hashtable")) {
                                                    Hashtable cR = (Hashtable) tmpContent[cI];
                                                    String vC = null;
                                                    if (viewCondition != null) {
                                                        vC = evaluateViewConditions(viewCondition, cR);
                                                    }
                                                    if (vC == null || vC.equals("YES")) {
                                                        Hashtable sendR = (Hashtable) applyTemplate(recordType, cR);
                                                        filterContent.add(sendR);

                                                    }
                                                }
                                                else {
                                                    Hashtable sendR = new Hashtable();
                                                    sendR.put("value", tmpContent[cI]);
                                                    filterContent.add(sendR);

                                                }
                                            }
                                            oL.put(eKey, filterContent.toArray());
                                        }

                                    }
                                    catch (Exception e1) {
                                        MANAGER.log("applyTemplat error 01 " + e1.toString());
                                    }

                                }
                            }
                            else {
                                // A table with arraySource but no recordType ends up here and is
                                // treated as an ordinary nested template, unlike the same table
                                // inside an array.
                                Object result = null;
                                result = applyTemplate(eT, theRecord);
                                oL.put(eKey, result);
                            }
                        }
                        else if (MANAGER.isKindOfClass(eT, "Ljava")) {
                            // For each array element: a table with arraySource and recordType adds
                            // its filtered, shaped records one by one, flattening them into this
                            // array. arraySource alone adds each source table with the template
                            // applied against variables, with viewCondition checked on the result.
                            // Other tables are applied recursively, and values that are not tables
                            // are copied as they are.
                            Vector lT = new Vector();
                            for (int i = 0; i < (((Object[]) eT).length); i++) {
                                if (MANAGER.isKindOfClass(((Object[]) eT)[i], "Hashtable")) {

                                    String arraySource = (String) ((Hashtable) ((Object[]) eT)[i]).get("arraySource");
                                    Hashtable recordType = (Hashtable) ((Hashtable) ((Object[]) eT)[i]).get("recordType");
                                    String filter = (String) ((Hashtable) ((Object[]) eT)[i]).get("filter");
                                    String viewCondition = (String) ((Hashtable) ((Object[]) eT)[i]).get("viewCondition");

                                    if ((arraySource != null) && (recordType != null)) {
                                        Object listContent = getTargetValue(arraySource, theRecord);
                                        if (MANAGER.isKindOfClass(listContent, "Ljava")) {
                                            listContent = filterList((Object[]) listContent, filter);
                                            if (MANAGER.isKindOfClass(listContent, "Ljava")) {
                                                for (int cI = 0; cI < ((Object[]) listContent).length; cI++) {
                                                    if (MANAGER.isKindOfClass(((Object[]) listContent)[cI], "Hashtable")) {
                                                        Hashtable cR = (Hashtable) ((Object[]) listContent)[cI];
                                                        String vC = null;
                                                        if (viewCondition != null) {
                                                            vC = evaluateViewConditions(viewCondition, cR);
                                                        }
                                                        if (vC == null || vC.equals("YES")) {
                                                            Hashtable sendR = (Hashtable) applyTemplate(recordType, cR);
                                                            lT.add(sendR);

                                                        }
                                                    }
                                                    else {
                                                        Hashtable sendR = new Hashtable();
                                                        sendR.put("value", ((Object[]) listContent)[cI]);
                                                        lT.add(sendR);

                                                    }
                                                }
                                            }

                                        }
                                    }
                                    else
                                    if (arraySource != null) {

                                        Object listContent = getTargetValue(arraySource, theRecord);
                                        if ((listContent != null) && (MANAGER.isKindOfClass(listContent, "Ljava"))) {
                                            listContent = filterList((Object[]) listContent, filter);

                                            for (int cI = 0; cI < ((Object[]) listContent).length; cI++) {
                                                if (MANAGER.isKindOfClass(((Object[]) listContent)[cI], "Hashtable")) {
                                                    Hashtable tmpRecord = (Hashtable) applyTemplate(((Object[]) listContent)[cI], variables);
                                                    String vC = null;
                                                    if (viewCondition != null) {
                                                        vC = evaluateViewConditions(viewCondition, tmpRecord);
                                                    }
                                                    if (vC == null || vC.equals("YES")) {
                                                        lT.add(tmpRecord);
                                                    }
                                                }
                                                else {
                                                    Hashtable sendR = new Hashtable();
                                                    sendR.put("value", ((Object[]) listContent)[cI]);
                                                    lT.add(sendR);

                                                }
                                            }
                                        }
                                    }
                                    else {

                                        Object tmp = applyTemplate(((Object[]) eT)[i], theRecord);
                                        lT.add(tmp);

                                    }

                                }
                                else {

                                    lT.add(((Object[]) eT)[i]);

                                }

                            }
                            oL.put(eKey, lT.toArray());

                        }
                    }
                    return oL;
                }
                else {
                    return aTemplate;
                }
            }
            else {
                return null;
            }
        }
        catch (Exception e) {
            System.out.println("applyTemplate error:" + info + ":" + e.toString());

        }
        return null;
    }

    /**
     * Does nothing without config. The entity name, taken from config unless already set, is
     * parsed into entityPlist, which also supplies the dataProvider when config has none. The root
     * XLinearLayout is made before initLayout and the load, because drawList draws into view.
     * List-wide options are read here, and the load starts last.
     */
    @Override
    public void initWithPlist() throws Exception {
        Hashtable entityDataProvider = null;
        if (config != null) {
            if (entity == null) {
                entity = (String) config.get("entity");
            }

            if (entity != null) {
                entityPlist = new XMLPROP(entity).getPlist();
            }
            entityDataProvider = (Hashtable) config.get("dataProvider");
            if (entityDataProvider == null) {
                if (entityPlist != null) {
                    entityDataProvider = (Hashtable) entityPlist.get("dataProvider");
                }
            }

            view = new XLinearLayout(act, config);


            // Default 1 for cells whose layouts and the list config set no selectionStyle of their
            // own.
            selectionStyle = MANAGER.getInt(config, "selectionStyle", 1);
            MANAGER.getColor(config, "selectionColor");

            dividerHeight = MANAGER.getInt(config, "dividerHeight", 1);
            divider = (String) MANAGER.getProp(config, "divider");

            hintColor = MANAGER.getColor(config, "hintColor", hintColor);
            rowSelected = (Hashtable) config.get("rowSelected");
            indexField = (String) config.get("indexField");
            sectionLayoutSelector = (String) config.get("sectionLayoutSelector");
            layoutSelector = (String) config.get("layoutSelector");
            actionSelector = (String) config.get("actionSelector");

            rowUnSelected = (Hashtable) config.get("rowUnSelected");
            rowSelectedInNormal = (Hashtable) config.get("rowSelectedInNormal");
            rowUnSelectedInNormal = (Hashtable) config.get("rowUnSelectedInNormal");
            // Only the exact text "YES" turns the template rebuild on.
            String reloadTemplateWhenRefresh = (String) config.get("reloadTemplateWhenRefresh");
            if (reloadTemplateWhenRefresh != null) {
                if (reloadTemplateWhenRefresh.equals("YES")) {
                    reloadTemplateOnRefresh = true;
                }
            }
            onScrollStart = (Hashtable) config.get("onScrollStart");
            onEndOfList = (Hashtable) config.get("onEndOfList");

            initLayout();
            loadWithDataProvider(entityDataProvider);
        }
    }

    /**
     * Depth first: a folder whose _recordName matches is returned at once; otherwise its own
     * subfolders are searched before its later siblings. Returns null when nothing matches.
     */
    private Hashtable findSection(Hashtable targetFolder, String targetName) {
        Hashtable rc = null;
        Object folders[] = (Object[]) targetFolder.get("subfolders");
        if (folders != null) {
            for (int i = 0; i < folders.length; i++) {
                Hashtable folder = (Hashtable) folders[i];
                String recordName = (String) folder.get("_recordName");
                if ((recordName != null) && (recordName.equals(targetName))) {
                    rc = folder;
                    break;
                }
                rc = findSection(folder, targetName);
                if (rc != null) {
                    break;
                }
            }
        }
        return rc;
    }

    /**
     * With items, only their top level is searched. folderData is searched, at any depth, only
     * when items is null.
     */
    protected final Hashtable resolveReference(String targetName) {
        Hashtable rc = null;
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                Hashtable r = (Hashtable) items[i];
                String recordName = (String) r.get("_recordName");
                if ((recordName != null) && (recordName.equals(targetName))) {
                    return r;
                }
            }
        }
        else
        if (folderData != null) {
            rc = findSection(folderData, targetName);
        }
        return rc;
    }

    /**
     * Follows a path. The first element names a record through resolveReference. Each later
     * element is a key when the current value is a table, or the _recordName of an element when it
     * is an array; other value types pass to the next step unchanged. ["r1","lines","l2","qty"]
     * finds record r1, its "lines" array, the element named l2 and that element's "qty". A miss at
     * any step returns null, as does an empty or null path.
     */
    protected final Object getRecordValue(Object selectString[]) {
        String step = "01 ";
        Object rc = null;
        Hashtable foundData = null;
        try {
            if ((selectString != null) && (selectString.length > 0)) {
                foundData = resolveReference((String) selectString[0]);
                rc = foundData;

                step = step + "02 ";
                for (int i = 1; i < selectString.length; i++) {
                    if (MANAGER.isKindOfClass(rc, "Hashtable")) {
                        rc = ((Hashtable) rc).get((String) selectString[i]);

                        step = step + "AA ";
                    }
                    else if (MANAGER.isKindOfClass(rc, "Ljava")) {
                        step = step + "03 ";
                        Object[] L = ((Object[]) rc);
                        Hashtable H = null;
                        step = step + "04 ";
                        if (L != null) {
                            for (int j = 0; j < L.length; j++) {
                                Hashtable r = (Hashtable) L[j];
                                step = step + "05 ";
                                String recordName = (String) r.get("_recordName");
                                if ((recordName != null) && (recordName.equals(selectString[i]))) {
                                    H = r;
                                    break;
                                }
                            }

                        }
                        rc = H;
                    }
                    if (rc == null) {
                        return rc;

                    }
                }
                return rc;
            }
            return null;
        }
        catch (Exception e) {
            System.out.println("XLIST.getRecordValue error:" + foundData + ":" + selectString[0] + ":" + selectString[1] + ":" + step + ":" + e.toString());
        }
        return null;

    }

    /**
     * Uses the layout's rowHeight, else config's; here it must be text. Text containing "@" is
     * resolved against the record first, then parsed, so "60" gives 60 and text that does not
     * parse throws NumberFormatException to the caller. With no rowHeight anywhere, the layout's
     * calcurateRowHeight table goes to the app delegate. Otherwise, or when resolution gives a
     * non-String, the height is 44. A null layout means config.
     */
    protected final int getRowHeight(Hashtable rowLayout, Hashtable record) {
        String param = null;

        if (rowLayout == null) {
            rowLayout = config;
        }
        param = (String) rowLayout.get("rowHeight");
        if (param == null) {
            param = (String) config.get("rowHeight");
        }
        if (param != null) {

            if (param.indexOf("@") >= 0) {
                param = (String) resolveVariables(record, param);
            }
            if (MANAGER.isKindOfClass(param, "String")) {
                return Integer.parseInt(param);
            }

        }
        else {
            Object theTemplate = rowLayout.get("calcurateRowHeight");
            if (theTemplate != null) {
                return MANAGER.getAppDel().calcurateRowHeight((Hashtable) theTemplate);
            }
        }
        return 44;

    }

    /**
     * Accepts a Double, truncated so 44.9 gives 44, an Integer, or text parsed as an int. Any
     * other value, or none, gives 44. scrollTo centres rows using this value.
     */
    public int getRowHeight() {
        int rc = 44;
        Object d = this.config.get("rowHeight");
        if (MANAGER.isKindOfClass(d, "Double")) {
            double eD = ((Double) d).doubleValue();
            rc = (int) eD;
        }
        else if (MANAGER.isKindOfClass(d, "Integer")) {
            rc = (Integer) d;
        }
        else if (MANAGER.isKindOfClass(d, "String")) {
            rc = Integer.parseInt((String) d);
        }
        return rc;
    }

    /**
     * Sums each record's height in layout units, using the record's layout from config when there
     * is one and config alone otherwise. Two rows at rowHeight "44" and one at "30" give 118. A
     * null record adds nothing and is logged. An exception returns the sum reached so far.
     */
    private int sectionHeight(Object records[]) {
        int rc = 0;
        try {
            for (int i = 0; i < records.length; i++) {
                Hashtable record = (Hashtable) records[i];
                if ((record == null) || (this.config == null)) {
                    System.out.println("getSectionHeight empty record:" + i + ":" + record + ":=:" + this.config);
                }
                else {
                    String theRecordLayout = getRecordLayout(record);
                    if (theRecordLayout != null) {
                        Hashtable recordLayout = (Hashtable) this.config.get(theRecordLayout);
                        if (recordLayout != null) {
                            rc += getRowHeight(recordLayout, (Hashtable) records[i]);
                        }
                        else {
                            rc += getRowHeight((Hashtable) null, (Hashtable) records[i]);
                        }
                    }
                    else {
                        rc += getRowHeight((Hashtable) null, (Hashtable) records[i]);
                    }
                }
            }
            return rc;
        }
        catch (Exception e) {
            System.out.println("getSectionHeight error:" + records + ":" + rc + ":" + e.toString());
        }
        return rc;

    }

    /**
     * Watches one list for the end-of-list and drag-start actions, and for easySelect centring
     * once scrolling comes to rest.
     */
    public class ScrollListener implements AbsListView.OnScrollListener {

        private Hashtable clickTemplate;
        /**
         * scrolled is set by any onScroll call and cleared after an idle pass, so easySelect
         * handling needs movement since the last rest.
         */
        private boolean scrolled = false;
        private int scrollCount = 0;
        private boolean scrollStarted = false;
        private XLIST owner;

        public ScrollListener(Context theContext, Hashtable clickTemplate, DataAdapter theAdapter, int sectionNum) {
            owner = XLIST.this;
            this.clickTemplate = clickTemplate;
        }

        /**
         * The list counts as at its end when the visible rows reach totalItemCount: first 10 with
         * 6 visible of 16 qualifies, as does any call on an empty list. onEndOfList then runs
         * through doAction on every such callback, so it can run many times while the end stays
         * visible.
         */
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            scrollCount++;
            scrolled = true;
            boolean atEnd = false;
            if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                atEnd = true;
            }
            if (atEnd) {
                try {
                    owner.doAction(owner.act, owner.onEndOfList);
                }
                catch (Exception e) {
                    System.out.println("Exception at onScroll:" + e.toString());
                }
            }
        }

        /**
         * onScrollStart is read again from the template on every state change and runs when a
         * touch drag begins. The easySelect work below happens only when the list has moved and
         * then gone idle, with items, the template and the first list all present.
         */
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            try {

                System.out.println("ScrollState:" + scrollState + ":" + scrolled + ":" + scrollStarted);
                owner.onScrollStart = (Hashtable) clickTemplate.get("onScrollStart");
                // SCROLL_STATE_TOUCH_SCROLL marks the start of a finger drag.
                if ((scrollState == SCROLL_STATE_TOUCH_SCROLL) && (owner.onScrollStart != null)) {
                    try {
                        owner.doAction(owner.act, owner.onScrollStart);
                        scrollStarted = true;
                    }
                    catch (Exception ex) {
                        System.out.println("Exception at onScroll:" + ex.toString());
                    }

                }
                if (!scrolled || scrollState != SCROLL_STATE_IDLE || owner.items == null || clickTemplate == null || owner.listViews[0] == null) {
                    return;
                }
                // the row at the vertical centre of the list
                int aP = owner.listViews[0].pointToPosition(20, MANAGER.toPixel(owner.viewHeight / 2));
                // With easySelect set, the row under the probe point is centred and
                // easySelectAction runs with variables applied from that row. "selectCenter" also
                // selects the row 300 ms later through the delayed scrollTo.
                String easySelect = (String) clickTemplate.get("easySelect");
                if ((easySelect != null) && (owner.items != null)) {

                    owner.scrollTo(aP, easySelect);
                    Hashtable easySelectAction = (Hashtable) clickTemplate.get("easySelectAction");
                    if (easySelectAction != null) {
                        easySelectAction = (Hashtable) owner.applyAllVariables(easySelectAction, (Hashtable) owner.items[aP]);
                        owner.doAction(owner.act, easySelectAction);
                    }
                    if (easySelect.equals("selectCenter")) {
                        owner.scrollTo(aP, easySelect, 300);

                    }
                }
                // Reset so that only the next rest after new movement is handled again.
                scrolled = false;
                scrollCount = 0;
                scrollStarted = false;
            }
            catch (Exception ex) {
                System.out.println("scrolling error:" + ex.toString());
            }
        }
    }

    /**
     * Needs at least nine comma-separated numbers, in this order: alpha from, alpha to, alpha
     * duration in ms; translate fromX, toX, fromY, toY as fractions of the row's own size;
     * translate duration in ms; and the per-row delay fraction for LayoutAnimationController.
     * "0,1,300,0,0,1,0,300,0.2" fades rows in while they slide up one row height over 300 ms, each
     * row starting 0.2 of that later. Shorter values are ignored, and values that are not numbers
     * throw to drawList.
     */
    private static void applyLayoutAnimation(ExpandableListView listView, String theVector) throws Exception {
        String[] vParams = theVector.split(",");
        if (vParams.length > 8) {
            AnimationSet set = new AnimationSet(true);

            Animation animation;
            animation = new AlphaAnimation(Float.parseFloat(vParams[0]),
                    Float.parseFloat(vParams[1]));
            animation.setDuration(Integer.parseInt(vParams[2]));
            set.addAnimation(animation);

            animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, Float.parseFloat(vParams[3]),
                    Animation.RELATIVE_TO_SELF, Float.parseFloat(vParams[4]),
                    Animation.RELATIVE_TO_SELF, Float.parseFloat(vParams[5]),
                    Animation.RELATIVE_TO_SELF, Float.parseFloat(vParams[6])
            );
            animation.setDuration(Long.parseLong(vParams[7]));
            set.addAnimation(animation);

            LayoutAnimationController controller =
                    new LayoutAnimationController(set, Float.parseFloat(vParams[8]));
            listView.setLayoutAnimation(controller);
        }

    }

    /**
     * Acts only when items exist. The first list is laid out again at full width and the given
     * height, converted with toPixel.
     */
    public void applyHeight(int theHeight) {
        if (items != null) {
            MANAGER.log("applyHeight:" + theHeight);
            LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, MANAGER.toPixel(theHeight));
            ((XLinearLayout) view).updateViewLayout(listViews[0], listParams);
        }

    }
    /**
     * Section-mode views: sectionLayout stacks the headers and lists inside scrollLayout, and
     * rootLayout holds scrollLayout together with indexLayout. drawList and resetState replace
     * them.
     */
    private XLinearLayout sectionLayout;
    private XLinearLayout indexLayout;
    private XAbsLayout rootLayout;
    private XScrollLayout scrollLayout;
    /**
     * Seconds the click lock lasts. lockClick multiplies by 1000 and truncates, so 0.25 gives 250
     * ms.
     */
    private float lockClickTime = MANAGER.listLockTime;

    /**
     * Clears view and rebuilds it. The section count is 1 with items, otherwise the number of
     * folderData sections, otherwise 0, and the three per-section arrays are sized to it. With
     * items, one configured list fills viewHeight and the method returns early. Otherwise each
     * section gets a header built from its layout and a list sized by sectionHeight, all inside
     * one scroll view, with optional index buttons on the right. Exceptions come back with a
     * "DrawList" prefix.
     */
    protected final ViewGroup drawList() throws Exception {
        String info = "00";
        try {
            boolean verticalFading = MANAGER.getBool(config, "verticalFadingEdgeEnabled", false);
            ((ViewGroup) view).removeAllViews();
            sectionLayout = new XLinearLayout(act);
            sectionLayout.setOrientation(LinearLayout.VERTICAL);
            sectionLayout.setBackgroundColor(Color.TRANSPARENT);
            int maxSection;
            if (items != null) {
                maxSection = 1;

            }
            else {
                if (folderData == null) {
                    maxSection = 0;
                }
                else {
                    Object sL[] = (Object[]) folderData.get("subfolders");
                    if (sL == null) {
                        maxSection = 0;
                    }
                    else {
                        maxSection = sL.length;
                    }
                }
            }
            listViews = new ExpandableListView[maxSection];
            sectionLayouts = new XLayout[maxSection];
            sectionOffsets = new int[maxSection];

            if (items != null) {
                listViews[0] = new ExListView(act, this);
                listViews[0].setVerticalFadingEdgeEnabled(verticalFading);
                listViews[0].setGroupIndicator(null);
                listViews[0].setBackgroundColor(0xffffff);

                String vS = (String) config.get("hideScrollBar");
                if ((vS != null) && (vS.equals("YES"))) {
                    listViews[0].setVerticalScrollBarEnabled(false);
                }
                // A missing "selector" means "listselector.xml", and only a non-negative resource
                // id is applied.
                String effect = (String) config.get("selector");
                if (effect == null) {
                    effect = "listselector.xml";
                }
                int selectorResID;
                if (effect != null) {
                    selectorResID = MANAGER.getResourceIdOf(effect);
                    if (selectorResID >= 0) {
                        listViews[0].setSelector(selectorResID);
                    }

                }
                hintColor = MANAGER.getColor(config, "hintColor", hintColor);
                // A configured -1 is replaced by the "1,1,1,0" colour.
                if (hintColor != -1) {
                    listViews[0].setCacheColorHint(hintColor);
                }
                else {
                    listViews[0].setCacheColorHint(MANAGER.getColor("1,1,1,0"));
                }
                dividerHeight = MANAGER.getInt(config, "dividerHeight", 1);
                listViews[0].setDividerHeight(dividerHeight);
                if (divider != null) {
                    listViews[0].setDivider(loadCachedImage(divider));
                }
                listViews[0].setFooterDividersEnabled(true);

                // The single list uses section number -1, which the click listeners pass on to the
                // handlers.
                this.bindListeners(act, listViews[0], config, items, -1);

                String layoutAnimationValue = (String) config.get("layoutAnimation");
                if (layoutAnimationValue != null) {
                    applyLayoutAnimation(listViews[0], layoutAnimationValue);
                }

                LayoutUtils.Layout.WidthFill_HeightFill.applyViewGroupParams(sectionLayout);
                LayoutUtils.Layout.WidthFill_HeightFill.applyLinearLayoutParams(listViews[0]);
                int theHeight = viewHeight;

                ((XLinearLayout) view).addView(listViews[0], null, LinearLayout.LayoutParams.FILL_PARENT, theHeight);

                // When loadCachedImage finds "tablebackground.xml", it becomes the outer view's
                // background.
                Drawable tableDrawable = loadCachedImage("tablebackground.xml");
                if (tableDrawable != null) {
                    ((XLinearLayout) view).setBackgroundDrawable(tableDrawable);
                }
                return (ViewGroup) view;
            }
            if (folderData != null) {
                // indexTitles and indexLayout are created only when indexField is set, and every
                // later use checks indexField first.
                if (indexField != null) {
                    indexTitles = new Vector();
                    indexLayout = new XLinearLayout(act);
                    indexLayout.setOrientation(LinearLayout.VERTICAL);
                }

                if (rootLayout != null) {
                    ((ViewGroup) view).removeView(rootLayout);
                }
                LayoutUtils.Layout.WidthFill_HeightFill.applyViewGroupParams(sectionLayout);

                Object[] sL = null;

                if (folderData != null) {
                    sL = (Object[]) folderData.get("subfolders");
                }
                sectionOffsets[0] = 0;
                for (int i = 0; i < maxSection; i++) {
                    listViews[i] = new ExpandableListView(act);
                    listViews[i].setBackgroundColor(0xffffff);
                    listViews[i].setGroupIndicator(null);
                    String effect = (String) config.get("selector");
                    if (effect == null) {
                        effect = "listselector.xml";
                    }
                    if (effect != null) {
                        int selectorResID = MANAGER.getResourceIdOf(effect);
                        if (selectorResID >= 0) {
                            listViews[i].setSelector(selectorResID);
                        }

                    }
                    listViews[i].setVerticalScrollBarEnabled(false);
                    if (divider != null) {
                        listViews[i].setDivider(loadCachedImage(divider));
                    }
                    listViews[i].setFooterDividersEnabled(true);
                    LayoutUtils.Layout.WidthFill_HeightFill.applyLinearLayoutParams(listViews[i]);

                    Hashtable subFolder = (Hashtable) sL[i];
                    if (indexField != null) {
                        if (subFolder.get(indexField) != null) {
                            indexTitles.add(subFolder.get(indexField));
                        }
                        else {
                            indexTitles.add("");

                        }
                    }
                    // Header layout name: the section's _layout, then sectionLayoutSelector
                    // resolved against the section, then "sectionLayout". A name missing from
                    // config gives a one-label header bound to "@title".
                    String sectionLayoutName = null;
                    sectionLayoutName = (String) subFolder.get("_layout");
                    if (sectionLayoutName == null) {
                        if (sectionLayoutSelector != null) {
                            sectionLayoutName = (String) resolveVariables(subFolder, sectionLayoutSelector);
                        }

                    }

                    if (sectionLayoutName == null) {
                        sectionLayoutName = "sectionLayout";
                    }
                    Hashtable layoutData = (Hashtable) config.get(sectionLayoutName);
                    if (layoutData == null) {
                        layoutData = new Hashtable();
                        Hashtable defaultField = new Hashtable();
                        defaultField.put("type", "label");
                        defaultField.put("bind", "@title");
                        defaultField.put("pos", "0,0,-1,-2");
                        defaultField.put("backgroundcolor", "0.6,0.6,0.6,1");
                        layoutData.put("title", defaultField);
                        layoutData.put("order", "title");
                    }
                    XAbsLayout ly = new XAbsLayout(act, (Hashtable) null);
                    // Headers are built from the section table itself, with row index -1 and no
                    // cell.
                    this.buildComponents(true, act, ly, layoutData, entityPlist, subFolder, null, -1, null);
                    // A header without a sectionHeight wraps its content.
                    int sectionHeight = LinearLayout.LayoutParams.WRAP_CONTENT;
                    // A sectionStyle changes the height and divider only when it has
                    // sectionHeight; a dividerHeight on its own is ignored.
                    int sectionDividerHeight = dividerHeight;
                    Hashtable sectionStyle = (Hashtable) layoutData.get("sectionStyle");
                    if (sectionStyle != null) {
                        if (sectionStyle.get("sectionHeight") != null) {
                            sectionHeight = MANAGER.getInt(sectionStyle, "sectionHeight", LinearLayout.LayoutParams.WRAP_CONTENT);
                            sectionDividerHeight = MANAGER.getInt(sectionStyle, "dividerHeight", dividerHeight);
                        }
                    }
                    listViews[i].setDividerHeight(sectionDividerHeight);
                    String layoutAnimationValue = (String) config.get("layoutAnimation");
                    if (layoutAnimationValue != null) {
                        applyLayoutAnimation(listViews[i], layoutAnimationValue);
                    }

                    sectionLayout.addView(ly, null, LinearLayout.LayoutParams.FILL_PARENT, sectionHeight);
                    sectionLayouts[i] = ly;
                    Object[] subItems = (Object[]) subFolder.get("subfolders");
                    if (subItems != null) {

                        bindListeners(act, listViews[i], config, subItems, i);
                        // Each list is given the summed height of its rows from sectionHeight.
                        int theHeight = sectionHeight(subItems);
                        listViews[i].getExpandableListAdapter();
                        listViews[i].getDividerHeight();


                        // Offsets accumulate: a first section of two 44-unit rows with divider 1
                        // gives sectionOffsets[1] = 0 + 88 + 2 × 1 = 90.
                        if (i < (maxSection - 1)) {
                            sectionOffsets[i + 1] = sectionOffsets[i] + theHeight + subItems.length * listViews[i].getDividerHeight();
                        }

                        // A section without a subfolders array gets a header but no list, and its
                        // listViews entry is a list that is never added to the stack.
                        sectionLayout.addView(listViews[i], null, LinearLayout.LayoutParams.FILL_PARENT, theHeight);
                        Drawable tableDrawable = loadCachedImage("tablebackground.xml");
                        if (tableDrawable != null) {
                            ((XLinearLayout) view).setBackgroundDrawable(tableDrawable);
                        }
                    }
                }
                rootLayout = new XAbsLayout(act, (Hashtable) null);
                scrollLayout = new XScrollLayout(act);
                scrollLayout.addView(sectionLayout);
                rootLayout.addView(scrollLayout);

                // index buttons on the right side, one per section
                if ((indexField != null) && (indexTitles.size() > 0)) {
                    // Each button is a generated component that sends a gotosection event with its
                    // section index as text, so the third title scrolls to section 2.
                    int indexSize = indexTitles.size();
                    for (int i = 0; i < indexSize; i++) {
                        String indexTitle = (String) indexTitles.elementAt(i);
                        Hashtable indexButton = new Hashtable();
                        indexButton.put("type", "button");
                        indexButton.put("title", indexTitle);
                        indexButton.put("fontsize", "14");
                        indexButton.put("textcolor", "0,0,0,0.8");
                        indexButton.put("backgroundimage", "indexbutton.xml");
                        Hashtable action = new Hashtable();
                        action.put("type", "event");
                        action.put("command", "gotosection");
                        action.put("value", i + "");
                        indexButton.put("action", action);
                        View b = inflateView((View) null, act, indexButton);
                        b.setPadding(15, 0, 15, 0);
                        indexLayout.addView(b, null, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 0, 7, 7);

                    }
                    rootLayout.addViewToRight(indexLayout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 10, 0, 10);
                }
                ((XLinearLayout) view).addView(rootLayout, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

            }
            return (ViewGroup) view;

        }

        catch (Exception e) {
            throw new Exception("DrawList:" + info + ":" + e.toString());
        }

    }

    /**
     * Despite the name, this does not scroll: it records aPos as selectedRow and, thePause ms
     * later on a worker thread, calls onItemSelected(aPos) through a Handler made on the calling
     * thread, so the caller needs a Looper. ScrollListener uses it with 300 to select the centred
     * row.
     */
    public void scrollTo(final int aPos, final String mode, long thePause) {
        this.selectedRow = aPos;
        Hashtable result = null;
        final Handler actionHandler =
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 0) {
                            try {
                                onItemSelected(aPos);
                            } catch (Exception e) {
                                System.out.println("Handle Error :" + e.toString());
                            }
                        }
                    }
                };

        result = new Hashtable();
        final Hashtable runnableData = result;

        final long pause = thePause;
        Thread sender = new Thread() {
            @Override
            public void run() {
                try {

                    Thread.sleep(pause);
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = runnableData;
                    actionHandler.sendMessage(msg);
                } 
                catch (Exception e) {
                }

            }
        };
        sender.start();
    }

    /**
     * Scrolls the first list so that row aPos is centred. Top offset = viewHeight/2 - rowHeight/2;
     * for example, 480 and 44 give 218 before conversion by MANAGER.toPixel.
     */
    public void scrollTo(int aPos, String mode) {
        try {
            this.selectedRow = aPos;

            listViews[0].setSelectionFromTop(aPos, MANAGER.toPixel((viewHeight / 2) - (this.getRowHeight() / 2)));
        }
        catch (Exception e) {
            System.out.println("SCROLL TO ERROR:" + e.toString());
        }
    }

    /**
     * The list's adapter must be a DataAdapter. Its row counter is cleared, and the new array is
     * installed with a change notification.
     */
    private static void setRowsData(AbsListView listView, Object[] itemData) {
        XLIST.DataAdapter theAdapter = (DataAdapter) ((ExpandableListView) listView).getExpandableListAdapter();
        theAdapter.maxRow = 0;
        theAdapter.setNewData(itemData);
    }

    /**
     * When the last click's selectNo is "YES", removes cellSelected from every record, both in
     * items and in section rows, and schedules a reload. Colour highlighting ends while
     * rowSelected flags remain.
     */
    @Override
    protected final void onAppear() {
        MANAGER.log("doViewWillAppear ");
        if ((selectNo != null) && (selectNo.equals("YES"))) {

            int i;
            if (items != null) {
                for (i = 0; i < items.length; i++) {
                    Hashtable r = (Hashtable) items[i];
                    r.remove("cellSelected");
                    items[i] = r;
                }
            }
            if (folderData != null) {
                Object[] sList = (Object[]) folderData.get("subfolders");
                if (sList != null) {
                    for (i = 0; i < sList.length; i++) {
                        Hashtable theFolder = (Hashtable) sList[i];
                        Object[] subfolders = (Object[]) theFolder.get("subfolders");
                        for (int j = 0; j < subfolders.length; j++) {
                            Hashtable rd = (Hashtable) subfolders[j];
                            rd.remove("cellSelected");
                            subfolders[j] = rd;
                        }
                        theFolder.put("subfolders", subfolders);
                        sList[i] = theFolder;
                    }
                    folderData.put("subfolders", sList);

                }

            }
            reloadTable();

        }
    }

    /**
     * Picks a layout name: the record's _layout, else config's layoutSelector resolved against the
     * record, else a name from _recordtype, where "sectionheader" gives "sectionLayout" and
     * anything else "cellLayout". An empty result also falls back, so a selector that resolves to
     * "" behaves as if missing.
     */
    public String getRecordLayout(Hashtable theRecord) {
        String theRecordLayout = null;
        theRecordLayout = (String) theRecord.get("_layout");
        if (theRecordLayout == null) {
            layoutSelector = (String) config.get("layoutSelector");
            if (layoutSelector != null) {
                theRecordLayout = (String) resolveVariables(theRecord, layoutSelector);
            }

        }
        if ((theRecordLayout == null) || (theRecordLayout.length() == 0)) {
            String theRecordType = (String) theRecord.get("_recordtype");
            if ((theRecordType != null) && (theRecordType.equals("sectionheader"))) {
                theRecordLayout = "sectionLayout";

            }
            else {
                theRecordLayout = "cellLayout";
            }
        }
        return theRecordLayout;

    }

    /**
     * Clears both selection flags on the section's records, installs them in that section's list
     * again and resizes the list to sectionHeight in pixels. A section without records is left
     * alone.
     */
    public void resetSection(Hashtable sectionData, int sectionNumber) {
        Object[] recordData;

        recordData = (Object[]) sectionData.get("subfolders");
        if (recordData != null) {
            for (int i = 0; i< (recordData.length); i++) {
                Hashtable rd = (Hashtable) recordData[i];
                rd.remove("rowSelected");
                rd.remove("cellSelected");
            }

            setRowsData(listViews[sectionNumber], recordData);
            listViews[sectionNumber].invalidateViews();

            int rowHeight = this.sectionHeight(recordData);
            LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, MANAGER.toPixel(rowHeight + 0 * listViews[sectionNumber].getDividerHeight()));
            sectionLayout.updateViewLayout(listViews[sectionNumber], listParams);
        }

    }

    /**
     * Resets each section in turn, using its index as the list number. This relies on listViews
     * matching folderData's sections as drawList built them.
     */
    public void resetSelected(Hashtable sectionData, int groupNum) {

        Object[] folders;
        folders = (Object[]) sectionData.get("subfolders");

        for (int i = 0; i < folders.length; i++) {
            Hashtable theSection = (Hashtable) folders[i];

            resetSection(theSection, i);
        }
    }

    /**
     * Selects row aPos of items without a tap, in the same way as processItemClick. items[aPos]
     * must exist.
     */
    @Override
    protected final void onItemSelected(int aPos) {
        try {
            if (this.items == null) {
                return;
            }
            this.selectedRow = aPos;
            Hashtable dataItem = (Hashtable) this.items[aPos];
            String actionName = (String) dataItem.get("_action");
            // Action name: the record's _action, else actionSelector resolved against the record,
            // else "action". The action is looked up in config only, and a missing one becomes an
            // empty table.
            if (actionName == null) {
                actionSelector = (String) this.config.get("actionSelector");
                if (actionSelector != null) {
                    actionName = (String) resolveVariables(dataItem, actionSelector);
                }

            }
            if ((actionName == null) || (actionName.length() == 0)) {
                actionName = "action";
            }
            Hashtable action = (Hashtable) MANAGER.getProp(this.config, actionName);
            if (action == null) {
                action = new Hashtable();
            }
            if (action == null) {
                return;
            }

            DataAdapter theAdapter = (DataAdapter) this.listViews[0].getExpandableListAdapter();
            // The action and its extra are copied, so the variable application and put calls below
            // leave config's tables as they were.
            action = new Hashtable(action);
            Hashtable parameter = (Hashtable) action.get("extra");
            if (parameter != null) {
                parameter = new Hashtable(parameter);
            }
            action = (Hashtable) applyAllVariables(action, dataItem);
            String selectOne = (String) action.get("selectOne");
            // The reset clears the target row too, because it sits in items. With selectOne
            // missing or "YES", the toggle below therefore selects the row every time. Only with
            // another selectOne value does a second call turn a "YES" row to "NO".
            if ((selectOne == null) || (selectOne.equals("YES"))) {
                if (this.items != null) {
                    for (int i = 0; i < this.items.length; i++) {
                        Hashtable r = (Hashtable) this.items[i];
                        String selectedFlag = (String) r.get("rowSelected");
                        if (selectedFlag != null) {
                            r.remove("rowSelected");
                            r.remove("cellSelected");

                            theAdapter.setItem(i, r);
                            theAdapter.setDisplay(i);
                        }
                    }
                }
                if (this.folderData != null) {
                    this.resetSelected(this.folderData, -1);

                }

            }

            selectNo = (String) action.get("selectNo");
            if (selectNo == null) {
                selectNo = (String) MANAGER.gStyle.get("selectNo");
                if (selectNo == null) selectNo = "YES";
            }

            // Toggle: a missing flag becomes "YES", "YES" becomes "NO", and any other value
            // becomes "YES". thisSelected records the outcome for the hooks.
            boolean thisSelected = true;
            String selectedFlag = (String) dataItem.get("rowSelected");
            if (selectedFlag == null) {
                dataItem.put("rowSelected", "YES");
                dataItem.put("cellSelected", "YES");
                theAdapter.setItem(aPos, dataItem);
            } else {
                if (selectedFlag.equals("YES")) {
                    dataItem.put("rowSelected", "NO");
                    dataItem.put("cellSelected", "NO");
                    theAdapter.setItem(aPos, dataItem);
                    thisSelected = false;
                } else {
                    dataItem.put("rowSelected", "YES");
                    dataItem.put("cellSelected", "YES");
                    theAdapter.setItem(aPos, dataItem);
                    thisSelected = true;
                }

            }
            theAdapter.setDisplay(aPos);
            if (editMode) {
                rowSelected = (Hashtable) this.config.get("rowSelected");
                rowUnSelected = (Hashtable) this.config.get("rowUnSelected");
                // rowSelected runs only when exactly one row is selected and this call selected
                // it, e.g. the first pick. rowUnSelected runs when no selected row is found. Both
                // get the record through handleEvent, and edit mode then returns without running
                // the row action.
                if ((rowSelected != null) && (this.items != null)) {
                    int count = 0;
                    for (int i = 0; i < this.items.length; i++) {
                        Hashtable r = (Hashtable) this.items[i];
                        String currentSelected = (String) r.get("rowSelected");
                        if ((currentSelected != null) && currentSelected.equals("YES")) {
                            count++;
                        }
                    }
                    if (count == 1 && thisSelected) {
                        handleEvent(act, rowSelected, dataItem);
                    }
                }
                if ((rowUnSelected != null) && (this.items != null)) {
                    int i;
                    for (i = 0; i < this.items.length; i++) {
                        Hashtable r = (Hashtable) this.items[i];
                        String currentSelected = (String) r.get("rowSelected");
                        if ((currentSelected != null) && currentSelected.equals("YES")) {
                            break;
                        }
                    }
                    if (i >= this.items.length) {
                        handleEvent(act, rowUnSelected, dataItem);
                    }
                }
                return;
            }
            rowSelectedInNormal = (Hashtable) this.config.get("rowSelectedInNormal");
            rowUnSelectedInNormal = (Hashtable) this.config.get("rowUnSelectedInNormal");
            if ((rowSelectedInNormal != null) && (this.items != null)) {
                int count = 0;
                for (int i = 0; i < this.items.length; i++) {
                    Hashtable r = (Hashtable) this.items[i];
                    String currentSelected = (String) r.get("rowSelected");
                    if ((currentSelected != null) && currentSelected.equals("YES")) {
                        count++;
                    }
                }
                if (count == 1 && thisSelected) {
                    handleEvent(act, rowSelectedInNormal, dataItem);
                }
            }
            if ((rowUnSelectedInNormal != null) && (this.items != null)) {
                int i;
                for (i = 0; i < this.items.length; i++) {
                    Hashtable r = (Hashtable) this.items[i];
                    String currentSelected = (String) r.get("rowSelected");
                    if ((currentSelected != null) && currentSelected.equals("YES")) {
                        break;
                    }
                }
                if (i >= this.items.length) {
                    handleEvent(act, rowUnSelectedInNormal, dataItem);
                }
            }

            // The copy of extra taken before variables were applied is now applied against the
            // record, with its nested "parameter" applied separately, and stored back. passRecord
            // "YES" adds the record itself as "recorddata".
            if (parameter != null) {
                Hashtable subParameter = (Hashtable) parameter.get("parameter");
                if (subParameter != null) {
                    subParameter = new Hashtable(subParameter);
                }
                parameter = (Hashtable) applyAllVariables(parameter, dataItem);
                if (subParameter != null) {
                    parameter.put("parameter", (Hashtable) applyAllVariables(subParameter, dataItem));
                }
                action.put("extra", parameter);
            }
            String passRecord;
            if ((parameter != null) && ((passRecord = (String) parameter.get("passRecord")) != null) && (passRecord.equals("YES"))) {
                if (dataItem != null) {
                    parameter.put("recorddata", dataItem);
                }
                action.put("extra", parameter);
            }
            // An action without "type" ends here, after the selection change and hooks.
            if (action.get("type") == null) {
                return;
            }

            Hashtable result = new Hashtable();
            result.put("action", action);
            result.put("record", dataItem);
            final Hashtable runnableData = result;
            // The action is handed to rowActionHandler about 20 ms later from a worker thread, so it
            // runs on the handler's thread after this method returns.
            Thread sender = new Thread() {
                @Override
                public void run() {
                    try {

                        Thread.sleep(20);
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = runnableData;
                        rowActionHandler.sendMessage(msg);
                    } 
                    catch (Exception e) {
                    }

                }
            };
            // appearing blocks actions while an earlier "activity" action is locked. Such an
            // action sets the flag, and lockClick clears it after lockClickTime, so a second
            // selection in that window only logs.
            if (!appearing) {
                if (action.get("type") != null && action.get("type").equals("activity")) {
                    appearing = true;
                    lockClick();
                }
                sender.start();
                return;
            }
            System.out.println("skipListAction");
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * Sleeps lockClickTime seconds on a worker thread, then clears appearing through
     * actionUnlockHandler.
     */
    private void lockClick() {
        final float delay = lockClickTime;
        Thread lockUndo = new Thread() {
            @Override
            public void run() {
                try {

                    Thread.sleep((int) (1000 * delay));
                    Message msg = Message.obtain();
                    actionUnlockHandler.sendMessage(msg);
                } 
                catch (Exception e) {
                }

            }
        };
        lockUndo.start();
    }
    /**
     * Created with the other fields, so it belongs to the Looper of the thread that constructed
     * XLIST, and appearing is reset on that thread.
     */
    Handler actionUnlockHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                appearing = false;
            } catch (Exception e) {
            }
        } 
    };
    /**
     * Receives the delayed message from reloadTableData, so reloadRows changes views on the
     * constructing thread rather than on the worker.
     */
    Handler reloadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                try {
                    reloadRows();

                } catch (Exception e) {
                    System.out.println("Handle Error :" + e.toString());
                }

            }
        } 
    };
    /**
     * Runs queued row actions: variables in the action are applied once more against the record,
     * then handleEvent executes it. Failures are logged.
     */
    Handler rowActionHandler = new Handler() {

        public void handleMessage(Message msg) {
            Hashtable r = (Hashtable) msg.obj;
            Hashtable record = (Hashtable) r.get("record");
            Hashtable action = (Hashtable) r.get("action");
            try {
                action = (Hashtable) applyVariables(action, record, true);
                handleEvent(act, action, record);
            } catch (Exception e) {
                System.out.println("processItemClick fail " + e.toString());
            }

        }
    };

    /**
     * Long-press action: named by the record's _longaction or "longaction", found in
     * clickTemplate, then entityPlist, otherwise an empty table. It is copied, gets variables and
     * extra applied as a click would, and is posted to rowActionHandler after 20 ms unless
     * appearing is set. "activity", "batch" and "createComponents" set the lock. Selection flags
     * are untouched. Returns true even without a type; an exception shows a toast and returns
     * false.
     */
    public boolean processLongItemClick(ExpandableListAdapter aParent, View view, int position, long id, Context context, Hashtable clickTemplate, Hashtable dataItem, int sectionNum) {
        Hashtable action = null;
        try {
            String actionName = (String) dataItem.get("_longaction");
            if ((actionName == null) || (actionName.length() == 0)) {
                actionName = "longaction";
            }
            action = null;
            if (clickTemplate != null) {
                action = (Hashtable) MANAGER.getProp(clickTemplate, actionName);
            }
            if ((action == null) && (entityPlist != null)) {
                action = (Hashtable) MANAGER.getProp(entityPlist, actionName);
            }
            if (action == null) {
                action = new Hashtable();
            }

            if (action == null) {
                return false;
            }

            action = new Hashtable(action);
            Hashtable record = dataItem;
            Hashtable parameter = (Hashtable) action.get("extra");
            if (parameter != null) {
                parameter = new Hashtable(parameter);
            }
            action = (Hashtable) applyAllVariables(action, record);
            if (parameter != null) {
                Hashtable subParameter = (Hashtable) parameter.get("parameter");
                if (subParameter != null) {
                    subParameter = new Hashtable(subParameter);
                }
                parameter = (Hashtable) applyAllVariables(parameter, record);
                if (subParameter != null) {
                    parameter.put("parameter", (Hashtable) applyAllVariables(subParameter, record));
                }
                action.put("extra", parameter);
            }
            String passRecord;
            if ((parameter != null) && ((passRecord = (String) parameter.get("passRecord")) != null) && (passRecord.equals("YES"))) {
                if (record != null) {
                    parameter.put("recorddata", record);
                }
                action.put("extra", parameter);
            }

            if (action.get("type") != null) {
                Hashtable result = new Hashtable();
                result.put("action", action);
                result.put("record", dataItem);
                final Hashtable runnableData = result;

                Thread sender = new Thread() {
                    @Override
                    public void run() {
                        try {

                            Thread.sleep(20);
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = runnableData;
                            rowActionHandler.sendMessage(msg);
                        } 
                        catch (Exception e) {
                        }

                    }
                };
                if (!appearing) {
                    if (action.get("type") != null) {
                        if ((action.get("type").equals("activity")) || (action.get("type").equals("batch")) || (action.get("type").equals("createComponents"))) {
                            appearing = true;
                            lockClick();
                        }
                    }
                    sender.start();
                }
                else {
                    System.out.println("skipListAction");
                }
            }
            return true;
        }
        catch (Exception e) {
            Toast.makeText(context, "PROCESSLONGITEM:" + e.toString(), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Handles a tap on a row of any list. An _action containing "dummy" makes the tap do nothing.
     * Otherwise the action is chosen as in onItemSelected, with entityPlist as a second source.
     * Selection is reset when selectOne allows, the tapped cell and its flags change, and hooks
     * run through doAction without the record. Normal mode then posts the action after 20 ms
     * unless appearing is set; edit mode does not. refreshList "YES" schedules a reload in both
     * modes.
     */
    public void processItemClick(ExpandableListAdapter aParent, View itItem, int position, long id, Context context, Hashtable clickTemplate, Hashtable dataItem, int sectionNum) {
        Hashtable action = null;
        String info = "01";
        MANAGER.log("itemClick " + position);
        try {
            selectedRow = position;
            String actionName = (String) dataItem.get("_action");
            if ((actionName != null) && (actionName.indexOf("dummy") >= 0)) {
                return;
            }
            if (actionName == null) {
                actionSelector = (String) this.config.get("actionSelector");
                if (actionSelector != null) {
                    actionName = (String) resolveVariables(dataItem, actionSelector);

                }
            }


            String easySelect = (String) config.get("easySelect");
            // Centring applies only when items exist, that is, in single-list mode.
            if ((easySelect != null) && (items != null)) {
                scrollTo(position, easySelect);
            }

            if ((actionName == null) || (actionName.length() == 0)) {
                actionName = "action";
            }
            action = null;
            if (config != null) {
                action = (Hashtable) MANAGER.getProp(config, actionName);
            }
            info = "02";
            if ((action == null) && (entityPlist != null)) {
                action = (Hashtable) MANAGER.getProp(entityPlist, actionName);
            }
            if (action == null) {
                action = new Hashtable();
            }
            if (action == null) {
                return;
            }
            DataAdapter theAdapter = (DataAdapter) aParent;

            action = new Hashtable(action);

            Hashtable parameter = (Hashtable) action.get("extra");
            if (parameter != null) {
                parameter = new Hashtable(parameter);
            }
            String selectOne = (String) action.get("selectOne");
            String refreshList = (String) action.get("refreshList");
            if ((selectOne == null) || (selectOne.equals("YES"))) {
                // Flags are cleared through the tapped list's adapter by index. In section mode
                // items is null, and resetSelected resets every section instead. In single-list
                // mode the tapped record is itself in items, so it is cleared too and the toggle
                // below selects it.
                if (this.items != null) {
                    for (int i = 0; i < this.items.length; i++) {
                        Hashtable r = (Hashtable) this.items[i];
                        String selectedFlag = (String) r.get("rowSelected");
                        if (selectedFlag != null) {
                            r.remove("rowSelected");
                            r.remove("cellSelected");
                            theAdapter.setItem(i, r);
                            theAdapter.setDisplay(i);
                        }

                    }
                }

                if (this.folderData != null) {
                    this.resetSelected(this.folderData, sectionNum);

                }
            }
            info = "03";

            selectNo = (String) action.get("selectNo");
            if (selectNo == null) {
                selectNo = (String) MANAGER.gStyle.get("selectNo");
                if (selectNo == null) selectNo = "YES";
            }

            boolean thisSelected = true;
            String selectedFlag = (String) dataItem.get("rowSelected");

            // The tapped view is restyled through selectCell before the flags change; setDisplay
            // afterwards redraws the cached cell from the updated flags.
            if (selectedFlag == null) {
                theAdapter.selectCell(itItem, true);
                dataItem.put("rowSelected", "YES");
                dataItem.put("cellSelected", "YES");
                theAdapter.setItem(position, dataItem);
            } else {
                if (selectedFlag.equals("YES")) {
                    theAdapter.selectCell(itItem, false);
                    dataItem.put("rowSelected", "NO");
                    dataItem.put("cellSelected", "NO");
                    theAdapter.setItem(position, dataItem);
                    thisSelected = false;
                } else {
                    theAdapter.selectCell(itItem, true);
                    dataItem.put("rowSelected", "YES");
                    dataItem.put("cellSelected", "YES");
                    theAdapter.setItem(position, dataItem);
                    thisSelected = true;
                }

            }
            info = "02";
            theAdapter.setDisplay(position);
            if (editMode) {
                // check/uncheck handling in edit mode
                rowSelected = (Hashtable) this.config.get("rowSelected");
                rowUnSelected = (Hashtable) this.config.get("rowUnSelected");
                if ((rowSelected != null) && (this.items != null)) {
                    int count = 0;
                    for (int i = 0; i < this.items.length; i++) {
                        Hashtable r = (Hashtable) this.items[i];
                        String currentSelected = (String) r.get("rowSelected");
                        if ((currentSelected != null) && currentSelected.equals("YES")) {
                            count++;
                        }
                    }
                    if (count == 1 && thisSelected) {
                        doAction(act, rowSelected);
                    }
                }
                if ((rowUnSelected != null) && (this.items != null)) {
                    int i;
                    for (i = 0; i < this.items.length; i++) {
                        Hashtable r = (Hashtable) this.items[i];
                        String currentSelected = (String) r.get("rowSelected");
                        if ((currentSelected != null) && currentSelected.equals("YES")) {
                            break;
                        }
                    }
                    if (i >= this.items.length) {
                        doAction(act, rowUnSelected);
                    }
                }
            }
            else {
                info = "06";
                rowSelectedInNormal = (Hashtable) this.config.get("rowSelectedInNormal");
                rowUnSelectedInNormal = (Hashtable) this.config.get("rowUnSelectedInNormal");
                if ((rowSelectedInNormal != null) && (this.items != null)) {
                    int count = 0;
                    for (int i = 0; i < this.items.length; i++) {
                        Hashtable r = (Hashtable) this.items[i];
                        String currentSelected = (String) r.get("rowSelected");
                        if ((currentSelected != null) && currentSelected.equals("YES")) {
                            count++;
                        }
                    }
                    if (count == 1 && thisSelected) {
                        doAction(act, rowSelectedInNormal);
                    }
                }
                if ((rowUnSelectedInNormal != null) && (this.items != null)) {
                    int i;
                    for (i = 0; i < this.items.length; i++) {
                        Hashtable r = (Hashtable) this.items[i];
                        String currentSelected = (String) r.get("rowSelected");
                        if ((currentSelected != null) && currentSelected.equals("YES")) {
                            break;
                        }
                    }
                    if (i >= this.items.length) {
                        doAction(act, rowUnSelectedInNormal);
                    }
                }
                info = "07";
                if (parameter != null) {
                    Hashtable subParameter = (Hashtable) parameter.get("parameter");
                    if (subParameter != null) {
                        subParameter = new Hashtable(subParameter);
                    }
                    parameter = (Hashtable) applyAllVariables(parameter, dataItem);
                    if (subParameter != null) {
                        parameter.put("parameter", (Hashtable) applyAllVariables(subParameter, dataItem));
                    }
                    action.put("extra", parameter);
                }
                String passRecord;
                if ((parameter != null) && ((passRecord = (String) parameter.get("passRecord")) != null) && (passRecord.equals("YES"))) {
                    if (dataItem != null) {
                        parameter.put("recorddata", dataItem);
                    }
                    action.put("extra", parameter);
                }
                if (action.get("type") != null) {
                    Hashtable result = new Hashtable();
                    result.put("action", action);
                    result.put("record", dataItem);
                    final Hashtable runnableData = result;
                    Thread sender = new Thread() {
                        @Override
                        public void run() {
                            try {

                                Thread.sleep(20);
                                Message msg = Message.obtain();
                                msg.what = 0;
                                msg.obj = runnableData;
                                rowActionHandler.sendMessage(msg);
                            } 
                            catch (Exception e) {
                            }

                        }
                    };
                    info = "08";
                    if (!appearing) {
                        if (action.get("type") != null && action.get("type").equals("activity")) {
                            appearing = true;
                            lockClick();
                        }
                        sender.start();
                    }
                    else {
                        System.out.println("skipListAction");
                    }
                }
            }
            if ((refreshList != null) && (refreshList.equals("YES"))) {
                this.reloadTable();
            }

        }
        catch (Exception e) {
            Toast.makeText(context, "PROCESSITEM:" + info + ":" + e.toString(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * With no child rows, the flat positions of long presses equal group positions, so the
     * adapter's getItem returns the pressed record.
     */
    public class LongItemListener implements AdapterView.OnItemLongClickListener {

        private Hashtable clickTemplate;
        private Context context;
        private int sectionNum = -1;
        private DataAdapter adapter = null;
        private XLIST owner;

        @Override
        public boolean onItemLongClick(AdapterView parent, View itItem, int position, long id) {
            System.out.println("LONGCLICK " + parent);
            return owner.processLongItemClick(((ExpandableListView) parent).getExpandableListAdapter(), itItem, position, id, context, clickTemplate, (Hashtable) adapter.getItem(position), sectionNum);
        }

        public LongItemListener(Context theContext, Hashtable clickTemplate, DataAdapter theAdapter, int sectionNum) {
            owner = XLIST.this;
            adapter = theAdapter;
            this.clickTemplate = clickTemplate;
            context = theContext;
            this.sectionNum = sectionNum;
        }
    }

}
