/*
 * Shows an XLIST in tree mode (listMode 1). Each load or reload turns incoming child data into
 * folderData, optionally through a template and a listName selection, and then rebuilds the table.
 * afterLoadData also works out local variables, the layout, the title and the prompt from config
 * before drawList, and keeps an incoming Hashtable as variables. afterReloadData refreshes only
 * the data. reloadTemplate and reloadTemplateData run the stored template over variables again, so
 * one of the load methods must have set dataOptions before they are called.
 */
package fentero.ANDROID;

import android.content.Context;
import android.view.ViewGroup;

import java.util.Hashtable;

public class XTREE extends XLIST {

    public XTREE(Context context,String plistUrl,
                 Hashtable extra,Hashtable plistData,
                 XNavigationController navigationController,
                 Hashtable launch) throws Exception {
        super(context, plistUrl, extra, plistData, navigationController, launch);
        // tree mode
        listMode = 1;
    }

    public XTREE(Context context,String plistUrl,
                 Hashtable extra,Hashtable plistData,
                 XNavigationController navigationController) throws Exception {
        super(context, plistUrl, extra, plistData, navigationController);
        listMode = 1;
    }

    public XTREE(Context context,String plistUrl,
                 Hashtable extra,Hashtable plistData) throws Exception {
        super(context, plistUrl, extra, plistData);
        listMode = 1;
    }
    /**
     * Builds from an already parsed plist and a parent table instead of a URL.
     */
    public XTREE(Context context,
                 Hashtable plist,Hashtable parent) throws Exception {
        super(context, plist, parent);
        listMode = 1;
    }

    @Override
    public void afterReloadData(Object children, Hashtable options) throws Exception {
        // A missing result becomes an empty Hashtable, so a reload with no data still rebuilds the
        // table.
        if (children == null) {
            children = new Hashtable();
        }
        // Kept for reloadTemplate and reloadTemplateData.
        dataOptions = options;
        // Cleared so that a reload with no template option does not keep the previous template.
        template = null;
        try {
            MANAGER.log("XTREE RELOAD " + children);
            // a Java list of subfolders is wrapped into a page
            if (children != null && MANAGER.isKindOfClass(children, "Ljava")) {
                // variables takes the template result even when it is null, while folderData keeps
                // its previous value in that case.
                Hashtable pageInfo = new Hashtable();
                pageInfo.put("subfolders", children);
                Hashtable content = pageInfo;
                if (options != null) {
                    template = (Hashtable)options.get("template");
                    if (template != null) {
                        content = (Hashtable)applyTemplate(template, content);
                    }
                }
                if (content != null) {
                    folderData = content;
                }
                variables = content;
                // This path returns early and never reads listName.
                reloadTable();
                return;
            }
            // Here listName picks a sub-value out of the children before the template is applied,
            // the reverse of afterLoadData, which applies the template first; variables is left
            // unchanged.
            String listName = (String)options.get("listName");
            if (children != null && listName != null) {
                children = getTargetValue(listName, (Hashtable)children);
            }
            if (options != null) {
                template = (Hashtable)options.get("template");
                if (template != null) {
                    children = (Hashtable)applyTemplate(template,
                            (Hashtable)children);
                }
            }
            // A null result leaves folderData as it was.
            if (children != null) {
                folderData = (Hashtable)children;
            }
            reloadTable();
        } catch (Exception e) {
            // Errors are logged and dropped here, whereas afterLoadData rethrows them.
            MANAGER.log("XTREE RELOAD EXCEPTION " + e.toString());
        }
    }

    @Override
    public void reloadTemplate() throws Exception {
        System.out.println("reloadTreeTable");
        // dataOptions must already be set by a load, or this throws.
        Hashtable preContentTemplate = (Hashtable)dataOptions.get("template");
        // Rebuilds folderData from the stored variables, so the template output follows the
        // current contents of variables.
        if (preContentTemplate != null) {
            folderData = (Hashtable)applyTemplate(preContentTemplate, variables);
        }
        // Clearing these cached views and offsets and then removing every child makes reloadTable
        // build the whole list from scratch.
        listViews = null;
        sectionLayouts = null;
        sectionOffsets = null;
        ((ViewGroup)view).removeAllViews();
        reloadTable();
    }

    @Override
    public void reloadTemplateData() throws Exception {

        // Only refreshes folderData; no views are touched.
        Hashtable preContentTemplate = (Hashtable)dataOptions.get("template");
        if (preContentTemplate != null) {
            folderData = (Hashtable)applyTemplate(preContentTemplate, variables);
        }

    }

    @Override
    public void afterLoadData(Object children, Hashtable options) throws Exception {
        // lastStep records how far the method got and is printed with any exception before it is
        // rethrown.
        String lastStep = "01";

        try {
            if (config != null) {
                           
            // variables here is still from the previous load; it is replaced further down.
            Object local = config.get("localVariables");
            // A String is first parsed as an XML plist; either way its variables are filled in
            // from variables and stored in lData.
            if (local != null) {
                if (MANAGER.isKindOfClass(local, "String")) {
                    XMLPROP xmlPlistParser = new XMLPROP((String)local);
                    lData = (Hashtable)applyAllVariables(xmlPlistParser.
                            getPlist(), variables);
                } else {
                    lData = (Hashtable)applyAllVariables((Hashtable)local, variables);
                }
            }
            
                // landscapeLayout is filled in from variables on every load that has a config.
                layoutTable = (Hashtable)applyAllVariables((Hashtable)config.get("landscapeLayout"), variables);
                
            }
            lastStep = "01a";
            if (children == null) {
                children = new Hashtable();
            }
            lastStep = "01b";
            template = null;
            this.dataOptions = options;
            lastStep = "01c " + options;

            if (options != null && MANAGER.isKindOfClass(options, "Hashtable")) {
                lastStep = "01d";
                // Only Hashtable children update variables and folderData. Anything else leaves both
                // as they were.
                if (MANAGER.isKindOfClass(children, "Hashtable")) {
                    if (children != null) {
                        variables = (Hashtable)children;
                    }

                    // The template is applied after the raw children have been saved as variables,
                    // so variables keeps the data as it was before templating.
                    template = (Hashtable)options.get("template");
                      if (template != null) {
                        children = (Hashtable)applyTemplate(template, (Hashtable)children);
                    }
                    
                    folderData = (Hashtable)children;

                    // listName picks a sub-value from the already templated data and replaces
                    // folderData.
                    String listName = (String)options.get("listName");
                    if (children != null && listName != null) {
                        folderData = (Hashtable)getTargetValue(listName,
                                (Hashtable)children);
                    }

                }
            }

            lastStep = "03";


            // config supplies both the title text and titlePos.
            title = (String)MANAGER.getProp(config,"title");
            titleFrame = MANAGER.getIntArray(config, "titlePos");
            
            if (title != null) {
                // Variables from variables are resolved before inline variables are expanded.
                title = (String)resolveVariables(variables, title);
                title = expandInlineVariables(title);
            }
            
            setTitle();

            
            // A prompt from config wins; otherwise the global style's prompt is used, with the
            // value $page replaced by this list's plistUrl.
            prompt = (String)MANAGER.getProp(config, "prompt");
            if (prompt == null && MANAGER.gStyle != null) {
                
                prompt = (String)MANAGER.gStyle.get("prompt");
                if (prompt != null && prompt.equals("$page")) {
                    prompt = plistUrl;
                }
            }

            lastStep = "04";
            if (prompt != null) {
                prompt = (String)resolveVariables(variables, prompt);
            }

            // After variables are resolved, none or an empty string means no prompt.
            if (prompt != null && (prompt.equals("none") || prompt.length() == 0)) {
                prompt = null;
            }

            
            // drawList runs last, once folderData, title and prompt are all set.
            drawList();
        } catch (Exception e) {
            System.out.println("Exception list afterLoadData " + lastStep +
                               ":" + e.toString());
            throw e;
        }
    }

}
