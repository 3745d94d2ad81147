/*
 * Drives a page described by a plist: the constructors take the page table (given, or loaded from
 * plistUrl), initWithPlist builds the root layout and header items, and loadWithAction fetches the
 * data provider's data through an adapter, a worker thread or directly. Every result goes through
 * queueLoad to the main looper, where deliver builds the components on the first load, binds them
 * again on later ones, and runs the onDidLoad actions. Actions from buttons, timers, events and
 * adapters all pass through handleEvent, which fills in variables and dispatches on the action's
 * "type". Built components and cached adapters share the objects table, keyed by component or
 * class name. Handlers on the main looper carry work from background threads back to the UI
 * thread.
 */
package fentero.ANDROID;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A page built from a plist: it loads the page plist, builds its components, loads the data named
 * by its dataProvider and runs the actions of the page and its controls. PROTO(Context) only
 * evaluates tables and builds no page.
 */
public class PROTO extends XController {

	public static String licencedBanner = "*****************Licenced Project*****************";
	public static String unlicencedBanner = "*****************Unlicenced Project*****************";

	// The page plist; config is the same table under the name the list pages use.
	public Hashtable plist = null, config = null;
	/**
	 * Name of an entity plist; its dataProvider is used only when the page plist has none.
	 */
	public String entity = null;
	public Hashtable entityPlist = null;
	// The result of the last load, after the provider's template.
	public Hashtable responseData = null;
	/**
	 * dataProvider keeps the last provider given by a setNewData event, as it was before variables
	 * were filled in.
	 */
	public Hashtable dataProvider = null, dataOptions = null, template = null;
	public String xmlData = null;
	/**
	 * Read from the page plist's onKeyboardHide by initLayout.
	 */
	public Hashtable keyboardHideAction = null;
	// The record of the action that is running, handed to adapters' callbacks.
	public Hashtable actionScope = null;
	// The action that launched this page.
	protected Hashtable launchAction = null;
	// A load has arrived and waits to be delivered.
	public boolean loadPending = false;
	public boolean memoryManager = false;
	public String memoryManagerValue = null;
	public int viewHeight = 0;

	/**
	 * Loads waiting for the main looper, each {mode, data, provider, url}; worker threads add to
	 * it, so every access synchronizes on the vector itself.
	 */
	private Vector pendingLoads = new Vector();
	/**
	 * Delayed actions, each {absolute due time in ms as a Long, action}; runDueAction removes the
	 * one due earliest.
	 */
	private Vector delayedActions = new Vector();

	/**
	 * Created on the main looper by makeHandlers, so whatever is sent to them runs on the UI
	 * thread, whichever thread sends it.
	 */
	Handler componentsHandler, headActionHandler, resetHandler, clearPendingHandler, loadHandler;

	/**
	 * Every other constructor passes through this one, so the handlers exist before initWithPlist
	 * can queue a load.
	 */
	public PROTO(Context act) {
		this.act = act;
		// The height left for content, e.g. vHeight 1920 minus navigationBarHeight 96 minus
		// promptHeight 0 gives 1824.
		viewHeight = MANAGER.vHeight - MANAGER.navigationBarHeight - MANAGER.promptHeight;
		makeHandlers();
	}

	public PROTO(Context act, Hashtable plist) throws Exception {
		this(null, act, null, null, plist, null, null);
	}

	public PROTO(Context act, String plistUrl, Hashtable extra) throws Exception {
		this(null, act, plistUrl, extra, null, null, null);
	}

	public PROTO(Context act, String plistUrl, Hashtable extra, Hashtable plistData) throws Exception {
		this(null, act, plistUrl, extra, plistData, null, null);
	}

	public PROTO(Context act, String plistUrl, Hashtable extra, Hashtable plistData, XNavigationController nav) throws Exception {
		this(null, act, plistUrl, extra, plistData, nav, null);
	}

	public PROTO(Context act, String plistUrl, Hashtable extra, Hashtable plistData, XNavigationController nav, Hashtable launch) throws Exception {
		this(null, act, plistUrl, extra, plistData, nav, launch);
	}

	public PROTO(XAbsLayout view, Context act, String plistUrl, Hashtable extra, Hashtable plistData) throws Exception {
		this(view, act, plistUrl, extra, plistData, null, null);
	}

	/**
	 * The page plist is plistData, else the plist named plistUrl. The page is built before this
	 * returns, so view is ready; its data arrives later on the main looper.
	 */
	public PROTO(XAbsLayout view, Context act, String plistUrl, Hashtable extra, Hashtable plistData, XNavigationController nav, Hashtable launch) throws Exception {
		this(act);
		this.view = view;
		this.plistUrl = plistUrl;
		this.navigationController = nav;
		this.launchAction = launch;
		extraData = extra;
		// plistData wins even when plistUrl is also given.
		plist = plistData != null ? plistData : MANAGER.loadPlist(plistUrl, true);
		// The same table serves as config, actionTable and propertyTable, so every lookup of the
		// base class reads the page plist.
		config = plist;
		actionTable = plist;
		propertyTable = plist;
		// The caller's "parameter" table is copied, so variables the page sets later do not change
		// the caller's table; without one, variables keeps whatever it already held.
		Hashtable parameter = (Hashtable) MANAGER.getProp(extra, "parameter");
		if (parameter != null)
			variables = new Hashtable(parameter);
		// Runs last because it reads plist, view and extraData set above.
		initWithPlist();
	}

	/**
	 * Each handler catches and logs its own exceptions, so a failing action or build cannot escape
	 * handleMessage on the UI thread.
	 */
	private void makeHandlers() {
		Looper main = Looper.getMainLooper();
		componentsHandler = new Handler(main) {
			public void handleMessage(Message m) {
				try {
					createComponents((Hashtable) m.obj);
				} catch (Exception e) {
					MANAGER.log("createComponents:" + e.toString());
				}
			}
		};
		headActionHandler = new Handler(main) {
			public void handleMessage(Message m) {
				try {
					doAction(act, (Hashtable) m.obj);
				} catch (Exception e) {
					MANAGER.log("headAction:" + e.toString());
				}
			}
		};
		resetHandler = new Handler(main) {
			public void handleMessage(Message m) {
				enableTouchEvent();
			}
		};
		clearPendingHandler = new Handler(main) {
			public void handleMessage(Message m) {
				runDueAction();
			}
		};
		loadHandler = new Handler(main) {
			public void handleMessage(Message m) {
				// One message drains the whole queue, so messages sent for loads already delivered
				// find it empty and do nothing.
				runDefaultOnDidLoad(null);
			}
		};
	}

	//==========================================================
	// life cycle
	//==========================================================

	/**
	 * Builds the view, reads the entity and starts loading the page's data provider.
	 */
	public void initWithPlist() throws Exception {
		// The view is made even when there is no plist, so a page always has a root layout.
		if (view == null)
			view = new XAbsLayout(act, plist, this);
		if (plist == null)
			return;
		// An entity already set is kept; only otherwise does the plist's "entity" name one.
		if (entity == null)
			entity = (String) plist.get("entity");
		if (entity != null)
			entityPlist = MANAGER.loadPlist(entity, true);
		initLayout();
		Hashtable provider = (Hashtable) plist.get("dataProvider");
		// The page's own provider takes precedence over the entity's, the same order refreshForm
		// uses.
		if (provider == null && entityPlist != null)
			provider = (Hashtable) entityPlist.get("dataProvider");
		// Even a null provider queues a load, so afterLoadData still runs and the components are
		// built with the current variables.
		loadWithAction(provider, "loadData");
	}

	/**
	 * Reads the page's bar settings, header items and keyboard action before any data arrives.
	 */
	public void initLayout() throws Exception {
		if (plist == null)
			return;
		hidenavbar = MANAGER.getStr(plist, "hidenavbar");
		hidebackbtn = MANAGER.getStr(plist, "hidebackbtn");
		tintColor = MANAGER.getColorArray(plist, "tintColor");
		Hashtable item = (Hashtable) MANAGER.getProp(plist, "headerRight", "rightNavigationItem");
		if (item != null)
			headerRight = new XBarButtonItem(act, this, item);
		item = (Hashtable) MANAGER.getProp(plist, "headerLeft", "leftNavigationItem");
		if (item != null)
			headerLeft = new XBarButtonItem(act, this, item);
		keyboardHideAction = (Hashtable) plist.get("onKeyboardHide");
		applyBackground();
	}

	/**
	 * Only a Hashtable replaces variables; a list or null leaves them, and the components are
	 * built from the variables already held.
	 */
	public void afterLoadData(Object data, Hashtable provider) throws Exception {
		if (MANAGER.isKindOfClass(data, "Hashtable"))
			variables = (Hashtable) data;
		objects = drawComponents(act, view, plist, entityPlist, variables);
	}

	/**
	 * Binds the components already built to the new variables; no component is added or removed.
	 */
	public void afterReloadData(Object data, Hashtable provider) throws Exception {
		if (MANAGER.isKindOfClass(data, "Hashtable"))
			variables = (Hashtable) data;
		applyTemplateData(variables);
	}

	public void afterLoadNewData(Object data, Hashtable provider) throws Exception {
		afterReloadData(data, provider);
	}

	/**
	 * Fetches the provider's data and delivers it to afterLoadData, afterReloadData or
	 * afterLoadNewData (mode loadData, reloadData or addNewData) on the main looper, after the
	 * constructor has returned. A provider names an adapter ("adapter"), a plist or URL ("url" or
	 * "xmlData", posted with "parameter"), the passed record (type passedRecord) or the data
	 * itself ("newData"); a null provider delivers null.
	 */
	public void loadWithAction(Hashtable provider, String mode) throws Exception {
		// Queued with no data, so the delivery still runs the mode's after-method and hides the
		// indicator.
		if (provider == null) {
			queueLoad(mode, null, null, null);
			return;
		}
		// A copy, so _mode is not written into the plist's own table; _mode is how processXmlData
		// later tells a provider of this page from any other adapter command.
		final Hashtable p = new Hashtable(provider);
		p.put("_mode", mode);
		String adapter = MANAGER.getStr(p, "adapter");
		// "url" is preferred; "xmlData" is only the fallback.
		final String url = MANAGER.getStr(p, "url") != null ? MANAGER.getStr(p, "url") : MANAGER.getStr(p, "xmlData");
		if (adapter != null) {
			// An adapter hands its data to processXmlData only when the provider has an onDidLoad.
			if (p.get("onDidLoad") == null)
				p.put("onDidLoad", new Hashtable());
			// The adapter is started through adapterHandler, so even when called from the
			// constructor it runs after the constructor has returned.
			Message m = Message.obtain();
			m.obj = p;
			adapterHandler.sendMessage(m);
		} else if ("passedRecord".equals(p.get("type"))) {
			// With a fieldName the data is the value at that path inside the passed record,
			// otherwise the whole record.
			Object record = MANAGER.getProp(extraData, "recorddata");
			String fieldName = MANAGER.getStr(p, "fieldName");
			queueLoad(mode, fieldName == null ? record : getTargetValue(fieldName, (Hashtable) record), p, null);
		} else if (p.get("newData") != null) {
			queueLoad(mode, p.get("newData"), p, null);
		} else if (url != null && MANAGER.resolveNewPath(url, false).startsWith("http")) {
			showIndicator(p);
			new Thread() {
				public void run() {
					Object data = null;
					try {
						// On failure data stays null and is still queued, so the page is built
						// from its variables and the indicator is hidden.
						data = loadUrl(url, p);
					} catch (Exception e) {
						MANAGER.log("load " + url + ":" + e.toString());
					}
					queueLoad((String) p.get("_mode"), data, p, null);
				}
			}.start();
		} else {
			queueLoad(mode, null, p, url);
		}
	}

	/**
	 * Runs the adapter for a provider on the main looper; actionScope is set to the page variables
	 * so the adapter's callbacks see them as the current record.
	 */
	Handler adapterHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message m) {
			Hashtable p = (Hashtable) m.obj;
			try {
				Object adapter = loadAdapter(MANAGER.getStr(p, "adapter"), p);
				actionScope = variables;
				if (adapter instanceof XAdapter)
					((XAdapter) adapter).applyCommand(p, PROTO.this);
				else
					((XPlugin) adapter).applyCommand(p, PROTO.this);
			} catch (Exception e) {
				MANAGER.log("load adapter:" + e.toString());
			}
		}
	};

	/**
	 * The entry is added under the lock before the message is sent, so the handler always finds
	 * it, either on this message or an earlier one.
	 */
	private void queueLoad(String mode, Object data, Hashtable provider, String url) {
		synchronized (pendingLoads) {
			pendingLoads.add(new Object[] { mode, data, provider, url });
			loadPending = true;
		}
		loadHandler.sendEmptyMessage(0);
	}

	/**
	 * Delivers every load that has arrived and not been delivered yet.
	 */
	public void runDefaultOnDidLoad(Hashtable unused) {
		while (true) {
			Object[] load;
			synchronized (pendingLoads) {
				// loadPending is cleared under the same lock that adds entries, so a load arriving
				// meanwhile is either taken by this loop or flags itself again.
				if (pendingLoads.isEmpty()) {
					loadPending = false;
					return;
				}
				load = (Object[]) pendingLoads.remove(0);
			}
			// Delivered outside the lock so worker threads are not blocked while components are
			// built and actions run.
			deliver((String) load[0], load[1], (Hashtable) load[2], (String) load[3]);
		}
	}

	/**
	 * A url means a local source, loaded here on the main looper; "reloadData" and "addNewData"
	 * bind again, and any other mode, null included, is a first load.
	 */
	private void deliver(String mode, Object data, Hashtable provider, String url) {
		try {
			if (url != null)
				data = loadUrl(url, provider);
			if ("reloadData".equals(mode)) {
				afterReloadData(data, provider);
			} else if ("addNewData".equals(mode)) {
				afterLoadNewData(data, provider);
			} else {
				afterLoadData(data, provider);
				// Frames are recorded only after the components exist, and only when the page has
				// a layoutTable.
				if (layoutTable != null) {
					portraitFrames = new Hashtable();
					recordPortraitFrames(objects);
				}
				// Set after the data arrives, so the title can use the loaded variables.
				setTitle();
				// The page's onDidLoad runs only on the first load; the provider's runs after
				// every mode.
				Hashtable onDidLoad = (Hashtable) MANAGER.getProp(plist, "onDidLoad");
				if (onDidLoad != null)
					doAction(act, onDidLoad);
			}
			Hashtable onDidLoad = (Hashtable) MANAGER.getProp(provider, "onDidLoad");
			// The empty table loadWithAction puts in for adapters only makes the adapter hand back
			// its data; being empty, nothing runs here.
			if (onDidLoad != null && onDidLoad.size() > 0)
				handleEvent(act, onDidLoad, MANAGER.isKindOfClass(data, "Hashtable") ? (Hashtable) data : null);
		} catch (Exception e) {
			MANAGER.log("LOAD " + mode + " " + plistUrl + ":" + e.toString());
		}
		// Reached even when delivery failed, so the indicator never stays up after a load.
		hideIndicator();
	}

	/**
	 * The plist at url, or a CSV file (a name ending in .csv) as tabledata within the provider's
	 * "range"; posted with the provider's "parameter" when it is http.
	 */
	private static Hashtable loadUrl(String url, Hashtable provider) throws Exception {
		// Static, so the worker thread touches no page state. The .csv test is on the resolved
		// path and case-insensitive: "Rates.CSV" takes the CSV branch.
		Hashtable parameter = (Hashtable) provider.get("parameter");
		if (!MANAGER.resolveNewPath(url, false).toLowerCase().endsWith(".csv"))
			return new XMLPROP(url, parameter).getPlist();
		CVSPROP csv = new CVSPROP(url, parameter);
		csv.setRange(MANAGER.getStr(provider, "range"));
		return csv.getPlist();
	}

	/**
	 * Data from an adapter. A provider of this page carries its load mode; for any other command
	 * only its onDidLoad runs, with the data as its record.
	 */
	public void processXmlData(Hashtable data, Hashtable provider) throws Exception {
		// Only the copies made by loadWithAction carry _mode, so useAdapter commands reach the
		// second branch.
		String mode = MANAGER.getStr(provider, "_mode");
		if (mode != null) {
			deliver(mode, data, provider, null);
			return;
		}
		Hashtable onDidLoad = (Hashtable) MANAGER.getProp(provider, "onDidLoad");
		if (onDidLoad != null)
			handleEvent(act, onDidLoad, data);
	}

	/**
	 * Parameter values are filled from the variables at the moment of the event; dataProvider
	 * keeps the unfilled provider. Data given inline as newData wins over a provider and is bound
	 * at once, with the event itself as provider.
	 */
	public void loadNewData(Hashtable event) throws Exception {
		Hashtable provider = (Hashtable) event.get("dataProvider");
		if (provider != null && event.get("newData") == null) {
			dataProvider = provider;
			Hashtable p = new Hashtable(provider);
			if (p.get("parameter") != null)
				p.put("parameter", applyAllVariables(p.get("parameter"), null));
			loadWithAction(p, "reloadData");
		} else if (event.get("newData") != null) {
			afterReloadData(event.get("newData"), event);
		}
	}

	/**
	 * Loads the page's provider again as reloadData; a page without one is bound again to its
	 * variables.
	 */
	public void refreshForm() throws Exception {
		// Same precedence as initWithPlist: page provider first, then the entity's.
		Hashtable provider = (Hashtable) MANAGER.getProp(plist, "dataProvider");
		if (provider == null && entityPlist != null)
			provider = (Hashtable) entityPlist.get("dataProvider");
		if (provider != null)
			loadWithAction(provider, "reloadData");
		else
			applyTemplateData(variables);
	}

	public void pauseView() {
		doOnPause();
		hideInputMethods();
	}

	public void prepareGoHome() {
		pauseView();
	}

	public void onReturn(boolean refresh) {
		try {
			// Runs the plist's onReturn action, if any, and logs any failure instead of throwing.
			Hashtable action = (Hashtable) MANAGER.getProp(plist, "onReturn");
			if (action != null)
				doAction(act, action);
		} catch (Exception e) {
			MANAGER.log("onReturn:" + e.toString());
		}
	}

	/**
	 * Values handed back by a dismissed modal page become variables of this page, its bound
	 * components show them, and an "action" among them runs.
	 */
	public void processExtra(Hashtable extra) throws Exception {
		if (extra == null)
			return;
		// A copy, so removing "action" and "order" leaves the caller's table whole and neither
		// becomes a variable.
		Hashtable values = new Hashtable(extra);
		Hashtable action = (Hashtable) values.remove("action");
		values.remove("order");
		putAllValues(values);
		// Components are bound again so they show the returned values at once.
		applyTemplateData(variables);
		if (action != null)
			handleEvent(act, action, values);
	}

	/**
	 * The values a closed page or a finished sub-activity hands back (a table's "extra", else the
	 * table itself).
	 */
	public void processActivityResult(Hashtable result) throws Exception {
		// E.g. {resultCode: 1, extra: {name: x}} hands on {name: x}; a table without a Hashtable
		// "extra" is handed on whole.
		processExtra(result != null && result.get("extra") instanceof Hashtable ? (Hashtable) result.get("extra") : result);
	}

	//==========================================================
	// events
	//==========================================================

	/**
	 * setNewData loads new data into the page and setValues sets variables and components.
	 * Other commands are left to the caller and give false.
	 */
	public boolean sendEvent(Hashtable event) throws Exception {
		// Command names are matched ignoring case.
		String command = MANAGER.getStr(event, "command");
		if ("setNewData".equalsIgnoreCase(command)) {
			loadNewData(event);
			return true;
		}
		if ("setValues".equalsIgnoreCase(command)) {
			Hashtable values = (Hashtable) event.get("values");
			if (values != null)
				setObjectValues(new Hashtable(values));
			return true;
		}
		return false;
	}

	/**
	 * Stores text at the outlet's path in variables, creating the table if needed; no component is
	 * updated here.
	 */
	public void setOutletValue(String outlet, String text, Hashtable values) {
		if (variables == null)
			variables = new Hashtable();
		setTargetValue(outlet, text, variables);
	}

	public void performAction(Context context, Hashtable action) {
		// Started on a new HeadActionThread instead of the caller's thread.
		if (action != null)
			new HeadActionThread(this, action).start();
	}

	public void handleAction(Context context, Hashtable button) {
		Hashtable action = (Hashtable) MANAGER.getProp(button, "action");
		if (action != null)
			new HeadActionThread(this, action).start();
	}

	/**
	 * The scope becomes the action's params, available to its variable substitution.
	 */
	public void runAction(Context context, Hashtable action, Hashtable scope) throws Exception {
		if (action != null)
			handleEvent(context, action, scope);
	}

	/**
	 * Runs action after ms milliseconds.
	 */
	public void doAction(Context context, Hashtable action, long ms) {
		// The absolute due time is stored, so entries added at different moments can be compared.
		synchronized (delayedActions) {
			delayedActions.add(new Object[] { new Long(System.currentTimeMillis() + ms), action });
		}
		new DelayedActionThread(this, (int) ms).start();
	}

	/**
	 * Takes whichever entry is due earliest rather than a particular one, e.g. with entries due at
	 * +500 and +200 ms the first run takes the +200 one.
	 */
	private void runDueAction() {
		Object[] due = null;
		synchronized (delayedActions) {
			for (int i = 0; i < delayedActions.size(); i++) {
				Object[] entry = (Object[]) delayedActions.get(i);
				// A strict comparison, so of two entries due at the same time the one added first
				// wins.
				if (due == null || ((Long) entry[0]).longValue() < ((Long) due[0]).longValue())
					due = entry;
			}
			if (due != null)
				delayedActions.remove(due);
		}
		try {
			// The action runs outside the lock, so it may schedule further delayed actions.
			if (due != null)
				doAction(act, (Hashtable) due[1]);
		} catch (Exception e) {
			MANAGER.log("delayed action:" + e.toString());
		}
	}

	public boolean doAction(Context context, Hashtable action) throws Exception {
		return handleEvent(context, action, null);
	}

	/**
	 * Applies params to the action the way applyVariables does, then runs it by its "type". An
	 * action that an iterator or an adapter posts carries its record as "sourceRecord".
	 */
	protected boolean handleEvent(Context context, Hashtable action, Hashtable params) throws Exception {
		if (action == null)
			return false;
		// The record carried by an iterator or adapter is used only when the caller gave no
		// params.
		if (params == null && action.get("sourceRecord") instanceof Hashtable)
			params = (Hashtable) action.get("sourceRecord");
		Hashtable a = (Hashtable) applyVariables(action, params, false);
		// With debug set to 10000, every action run is recorded, after substitution, in
		// actionInfo.
		if (MANAGER.debug == 10000)
			MANAGER.actionInfo.add(a);
		if (context == null)
			context = act;
		// An iterating action is handed to IteratorThread whole and returns here, before
		// saveParameters, the type dispatch and afterEvent.
		if (a.get("iterator") != null && a.get("eachAction") != null) {
			new IteratorThread(this, a, params).start();
			return true;
		}
		// Saved before the type runs, so a variable saved here is already visible to the action's
		// own work and to its afterEvent.
		saveParameters(a);
		String type = MANAGER.getStr(a, "type");
		// Without a type, an action with "actions" is a batch; otherwise the empty type matches no
		// branch and only afterEvent runs.
		if (type == null)
			type = a.get("actions") != null ? "batch" : "";
		Hashtable extra = (Hashtable) a.get("extra");
		XNavigationController nav = getNavigationController();
		boolean refresh = MANAGER.getBool(a, "refresh", false);
		boolean runAfterEvent = true;
		if (type.equals("activity") || type.equals("modal")) {
			// With passRecord "YES" the current record goes into extra as recorddata, the key a
			// passedRecord provider reads from its page's extra.
			if (extra != null && "YES".equals(extra.get("passRecord")) && params != null)
				extra.put("recorddata", params);
			XController controller = createController(null, context, a, variables);
			// Without a navigation controller the new controller is not shown and false is
			// returned, skipping afterEvent.
			if (nav == null)
				return false;
			if (type.equals("modal"))
				nav.modalViewController(controller, MANAGER.getStr(a, "animation"));
			else
				nav.pushViewController(controller, true);
			new EnableTouchThread(this).start();
		} else if (type.equals("dismissModal")) {
			nav.dismissModal((Hashtable) MANAGER.getProp(extra, "parameter"));
		} else if (type.equals("goBack")) {
			nav.goBack(refresh);
		} else if (type.equals("gogoBack")) {
			nav.gogoBack(refresh);
		} else if (type.equals("popToRoot")) {
			nav.popToRootViewController(refresh);
		} else if (type.equals("closeActivity")) {
			// the result: its code, and the values handed back as "extra"
			Hashtable result = new Hashtable();
			if (MANAGER.getProp(extra, "parameter") != null)
				result.put("extra", MANAGER.getProp(extra, "parameter"));
			if (a.get("resultCode") != null)
				result.put("resultCode", a.get("resultCode"));
			nav.closeActivity(result);
		} else if (type.equals("callAction")) {
			executeNamedAction(context, MANAGER.getStr(a, "name"), (Hashtable) MANAGER.getProp(extra, "parameter"));
		} else if (type.equals("event")) {
			// A false result, from a list target, keeps afterEvent from running here.
			runAfterEvent = sendEventTo(a, params);
		} else if (type.equals("condition")) {
			// Runs extra.YES or extra.NO.
			runBranch(context, extra, evaluateCondition(a) ? "YES" : "NO", params);
		} else if (type.equals("switch")) {
			String choice = evaluateSwitch(a);
			// E.g. evaluateSwitch gives "2" and extra has no "2": extra.default runs; with no
			// default either, runBranch finds no table and nothing runs.
			if (choice == null || MANAGER.getProp(extra, choice) == null)
				choice = "default";
			runBranch(context, extra, choice, params);
		} else if (type.equals("alert")) {
			createMessageDialog(context, a, params).show();
		} else if (type.equals("dialog")) {
			createAlertDialog(context, a).show();
		} else if (type.equals("actionsheet")) {
			showActionSheet(context, a);
		} else if (type.equals("datePicker")) {
			showDatePicker(a);
		} else if (type.equals("timePicker")) {
			showTimePicker(a);
		} else if (type.equals("listPicker") || type.equals("customPicker")) {
			AlertDialog dialog = new AlertDialog.Builder(context).create();
			// The picker is handed the dialog it sits in.
			dialog.setView(type.equals("listPicker") ? new XListPicker(context, a, dialog, this) : new XCustomPicker(context, a, dialog, this));
			dialog.show();
		} else if (type.equals("batch")) {
			Object[] actions = (Object[]) a.get("actions");
			// Runs each action in order on this thread, all with the same params; a nested batch
			// recurses.
			for (int i = 0; actions != null && i < actions.length; i++)
				handleEvent(context, (Hashtable) actions[i], params);
		} else if (type.equals("createComponents")) {
			new CreateComponentsThread(this, a).start();
		} else if (type.equals("delay")) {
			// A missing "delay" counts as 0 ms.
			doAction(context, (Hashtable) a.get("action"), (long) MANAGER.getInt(a, "delay", 0));
		} else if (type.equals("useAdapter")) {
			Object adapter = loadAdapter(MANAGER.getStr(a, "adapter"), a);
			// The adapter's callbacks see this action's params as the current record.
			actionScope = params;
			if (adapter instanceof XAdapter)
				((XAdapter) adapter).applyCommand(a, this);
			else
				((XPlugin) adapter).applyCommand(a, this);
		} else if (type.equals("manager")) {
			// Calls a static MANAGER method with no arguments, looked up by the command name.
			MANAGER.class.getMethod(MANAGER.getStr(a, "command")).invoke(null);
		} else if (type.equals("custom")) {
			DELEGATE delegate = getAppDelegate();
			// Calls the app delegate's method named by command, passing the whole action.
			delegate.getClass().getMethod(MANAGER.getStr(a, "command"), Hashtable.class).invoke(delegate, a);
		} else if (type.equals("import")) {
			// As an imported entry in applyVariables: the plist's {$name} macros and variables
			// take their values from its own extra.parameter.
			Hashtable parameter = (Hashtable) MANAGER.getProp(extra, "parameter");
			Hashtable imported = MANAGER.loadPlist(MANAGER.getStr(a, "plist"), true);
			if (imported != null)
				handleEvent(context, (Hashtable) processMacro(imported, parameter, 0), parameter != null ? parameter : params);
		} else if (type.equals("keyboard")) {
			// Kept as pendingAction before the keyboard is hidden or resigned.
			pendingAction = (Hashtable) a.get("action");
			if ("hide".equals(a.get("command")))
				hideInputMethods();
			else
				resignFirstResponder();
		} else if (type.equals("sms")) {
			sendSMS(context, MANAGER.getStr(a, "number"), MANAGER.getStr(a, "message"));
		} else if (type.equals("refresh")) {
			refreshForm();
		} else if (type.equals("classLoad")) {
			new Thread(new checkClassLoad(objects, a)).start();
		}
		// Runs with the same params after the type's work for every type, except a list event and
		// the early returns above.
		Hashtable afterEvent = (Hashtable) a.get("afterEvent");
		if (afterEvent != null && runAfterEvent)
			handleEvent(context, afterEvent, params);
		return true;
	}

	/**
	 * saveParameterAs keeps extra.parameter as a variable; saveParameterToDB and
	 * updateParameterToDB keep it in the data holder under the given key.
	 */
	private void saveParameters(Hashtable a) {
		// Nothing is saved when the action has no extra.parameter.
		Hashtable parameter = (Hashtable) MANAGER.getProp((Hashtable) a.get("extra"), "parameter");
		if (parameter == null)
			return;
		String name = MANAGER.getStr(a, "saveParameterAs");
		if (name != null)
			setVariable(name, new Hashtable(parameter));
		name = MANAGER.getStr(a, "saveParameterToDB");
		if (name == null)
			name = MANAGER.getStr(a, "updateParameterToDB");
		// updateParameterToDB is read only when saveParameterToDB is absent; both store the
		// parameter as XML.
		if (name != null)
			getAppDelegate().updateDataHolder(name, MANAGER.plistToXml(parameter));
	}

	private void runBranch(Context context, Hashtable extra, String key, Hashtable params) throws Exception {
		Object branch = MANAGER.getProp(extra, key);
		// A branch that is missing or not a table is ignored.
		if (MANAGER.isKindOfClass(branch, "Hashtable"))
			handleEvent(context, (Hashtable) branch, params);
	}

	/**
	 * Sends the event to its "target" (this page when there is none), a path resolved against the
	 * action's parameters over the page's variables; the event's components are created or
	 * animated too. A control gets only an event with a command. The result says whether
	 * afterEvent is still to run: a list runs its own.
	 */
	private boolean sendEventTo(Hashtable a, Hashtable params) throws Exception {
		Object target = this;
		String name = MANAGER.getStr(a, "target");
		// E.g. variables {id: 1} and params {id: 2} give a scope with id 2, params winning; with
		// no params the variables are used as they are, without a copy.
		Hashtable scope = variables;
		if (params != null) {
			scope = variables != null ? new Hashtable(variables) : new Hashtable();
			scope.putAll(params);
		}
		if (name != null)
			target = getTargetObject(name, scope);
		// Components are started whatever the target is; createComponents does not use the target
		// as container for an event.
		if (a.get("components") != null)
			new CreateComponentsThread(this, a).start();
		// A page receives every event, and its false result for an unknown command is ignored.
		if (MANAGER.isKindOfClass(target, "PROTO"))
			((PROTO) target).sendEvent(a);
		else if (target instanceof XEventReceiver && a.get("command") != null)
			((XEventReceiver) target).sendEvent(a);
		return !MANAGER.isKindOfClass(target, "XLIST");
	}

	private void showActionSheet(Context context, Hashtable a) {
		Object[] actions = (Object[]) a.get("actions");
		if (actions == null)
			return;
		// Titles are read by index, so the listener's position maps straight into actions.
		String[] titles = new String[actions.length];
		for (int i = 0; i < actions.length; i++)
			titles[i] = MANAGER.getStr((Hashtable) actions[i], "title");
		new AlertDialog.Builder(context).setTitle(MANAGER.getStr(a, "title")).setItems(titles, new ActionSheetClickListener(actions)).show();
	}

	private void sendSMS(Context context, String number, String message) {
		// setPackage limits the broadcasts to this app.
		Intent sent = new Intent("SMS_SENT").setPackage(context.getPackageName());
		Intent delivered = new Intent("SMS_DELIVERED").setPackage(context.getPackageName());
		// From API 33 the receivers are registered with RECEIVER_NOT_EXPORTED, so only this app's
		// broadcasts reach them.
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(new SmsSentReceiver(this), new IntentFilter("SMS_SENT"), Context.RECEIVER_NOT_EXPORTED);
			context.registerReceiver(new SmsDeliveredReceiver(this), new IntentFilter("SMS_DELIVERED"), Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(new SmsSentReceiver(this), new IntentFilter("SMS_SENT"));
			context.registerReceiver(new SmsDeliveredReceiver(this), new IntentFilter("SMS_DELIVERED"));
		}
		// Both use request code 0 but different actions, so they are distinct PendingIntents;
		// FLAG_IMMUTABLE gives them the explicit mutability that recent Android releases require.
		SmsManager.getDefault().sendTextMessage(number, null, message,
				PendingIntent.getBroadcast(context, 0, sent, PendingIntent.FLAG_IMMUTABLE),
				PendingIntent.getBroadcast(context, 0, delivered, PendingIntent.FLAG_IMMUTABLE));
	}

	/**
	 * The adapter or plug-in class named by name (as is, then in fentero.EXTENDED and
	 * fentero.ANDROID), made once per page and kept in objects under that name.
	 */
	protected Object loadAdapter(String name, Hashtable dict) throws Exception {
		// Cached by name, so a later call with another dict returns the first instance; dict is
		// used only at creation.
		if (objects == null)
			objects = new Hashtable();
		Object adapter = objects.get(name);
		if (adapter != null)
			return adapter;
		Class c = null;
		String[] names = { name, "fentero.EXTENDED." + name, "fentero.ANDROID." + name };
		for (int i = 0; c == null && i < names.length; i++) {
			try {
				// A failed lookup is ignored so the next name is tried.
				c = Class.forName(names[i]);
			} catch (Exception e) {
			}
		}
		if (XPlugin.class.isAssignableFrom(c)) {
			// A plug-in must have a constructor taking a Context.
			XPlugin plugin = (XPlugin) c.getConstructor(Context.class).newInstance(act);
			plugin.initWithDict(dict, this);
			adapter = plugin;
		} else {
			XAdapter xa = (XAdapter) c.newInstance();
			xa.isDataAdapter = true;
			// View adapters set themselves up in the form that takes the context; the others in the
			// form that takes it from the page.
			if (c.getMethod("initWithDict", Context.class, Hashtable.class, PROTO.class).getDeclaringClass() != XAdapter.class)
				xa.initWithDict(act, dict, this);
			else
				xa.initWithDict(dict, this);
			// Set after initWithDict, so during that call only its arguments supply the context
			// and page.
			xa.context = act;
			xa.parent = this;
			adapter = xa;
		}
		objects.put(name, adapter);
		return adapter;
	}

	//==========================================================
	// component builder
	//==========================================================

	public Hashtable drawComponents(Context context, XLayout mView, Hashtable pagePlist, Hashtable entity, Hashtable data) throws Exception {
		// A new table replaces objects, so components and cached adapters from an earlier build
		// are dropped; data falls back to the page variables.
		objects = new Hashtable();
		build(true, context, (ViewGroup) mView, (Hashtable) MANAGER.getProp(pagePlist, "components"), data != null ? data : variables, objects);
		return objects;
	}

	/**
	 * Builds each component of defs (the tables with a "type", in componentsOrder or plist order)
	 * into layout and binds it to record. Without create, the components are the views of an
	 * inflated layout, found by their tags, and are set up again.
	 */
	public Hashtable buildComponents(boolean create, Context context, XAbsLayout layout, Hashtable defs, Hashtable entity, Hashtable record, Hashtable extra, int row, Object cell) throws Exception {
		// Builds into a fresh table, not objects; with create false an existing view found by tag
		// is set up again rather than placed.
		return build(create, context, layout, defs, record, new Hashtable());
	}

	/**
	 * Binds already built components to a new record. Views made of child views (panels,
	 * segments, radio groups, canvases, charts) are not set up again, which would add their
	 * children a second time.
	 */
	public void applyLayoutData(Hashtable objs, Hashtable defs, Hashtable entity, Hashtable record, int row) throws Exception {
		// With no objects nothing is bound; components that are not views, such as adapters and
		// controllers, are only bound.
		String[] names = componentNames(defs);
		for (int i = 0; objs != null && i < names.length; i++) {
			Object existing = objs.get(names[i]);
			Hashtable def = (Hashtable) defs.get(names[i]);
			if (existing instanceof View && !(existing instanceof ViewGroup))
				makeComponent(act, def, record, (View) existing, null);
			bindValue(existing, def, record);
		}
	}

	public void applyTemplateData(Hashtable data) throws Exception {
		// The page's top-level components bound to data, with row -1.
		applyLayoutData(objects, (Hashtable) MANAGER.getProp(plist, "components"), entityPlist, data, -1);
	}

	/**
	 * E.g. componentsOrder "b, a" with tables a and b typed, c typed and d untyped gives b, a,
	 * then c; d is dropped. Names are trimmed, and those left out of the order follow in Hashtable
	 * enumeration order, which is unspecified.
	 */
	private String[] componentNames(Hashtable defs) {
		if (defs == null)
			return new String[0];
		String order = MANAGER.getStr(defs, "componentsOrder");
		if (order == null)
			order = MANAGER.getStr(defs, "order");
		Vector names = new Vector();
		if (order != null) {
			String[] keys = order.split(",");
			for (int i = 0; i < keys.length; i++)
				if (MANAGER.isKindOfClass(defs.get(keys[i].trim()), "Hashtable"))
					names.add(keys[i].trim());
		}
		for (Enumeration e = defs.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			if (!names.contains(key) && MANAGER.isKindOfClass(defs.get(key), "Hashtable"))
				names.add(key);
		}
		Vector result = new Vector();
		for (int i = 0; i < names.size(); i++)
			if (MANAGER.getStr((Hashtable) defs.get(names.get(i)), "type") != null)
				result.add(names.get(i));
		return (String[]) result.toArray(new String[0]);
	}

	private Hashtable build(boolean create, Context context, ViewGroup layout, Hashtable defs, Hashtable record, Hashtable built) throws Exception {
		String[] names = componentNames(defs);
		// Each component is tried on its own: a failure is logged and the rest are still built.
		for (int i = 0; i < names.length; i++) {
			Hashtable def = (Hashtable) defs.get(names[i]);
			try {
				View existing = create || layout == null ? null : layout.findViewWithTag(names[i]);
				Object component = makeComponent(context, def, record, existing, built);
				if (component == null)
					continue;
				built.put(names[i], component);
				View v = component instanceof XController ? (View) ((XController) component).view
						: component instanceof XAdapter ? ((XAdapter) component).getView()
						: component instanceof XPlugin ? ((XPlugin) component).getView()
						: component instanceof View ? (View) component : null;
				// Only new views are placed; a reused view is already in the layout.
				if (v != null && existing == null && layout != null)
					place(layout, v, names[i], def);
				// A layout's stash names its components for the "parent" paths of expressions.
				if (layout instanceof XAbsLayout) {
					if (((XAbsLayout) layout).stash == null)
						((XAbsLayout) layout).stash = new Hashtable();
					((XAbsLayout) layout).stash.put(names[i], component);
				}
				// Bound after placing, so a viewCondition can hide a view that is already in the
				// layout.
				bindValue(component, def, record);
			} catch (Exception e) {
				MANAGER.log("COMPONENT " + names[i] + ":" + e.toString());
			}
		}
		return built;
	}

	/**
	 * Adds v to layout at the component's "frame" [x,y,w,h] or "pos" "x,y,w,h" (screen units;
	 * -1 fills, 0 wraps).
	 */
	private void place(ViewGroup layout, View v, String name, Hashtable def) {
		// A copy, so the name and frame added here do not change the plist.
		Hashtable context = new Hashtable(def);
		context.put("name", name);
		Double[] frame = MANAGER.getDoubleArray(def, "frame");
		CGRect pos = MANAGER.getCGRect(def, "pos");
		// "frame" wins over "pos"; pos is converted to the same four values.
		if (frame == null && pos != null)
			frame = new Double[] { new Double(pos.origin.x), new Double(pos.origin.y), new Double(pos.size.width), new Double(pos.size.height) };
		if (frame != null)
			context.put("frame", frame);
		// The tag is what build's findViewWithTag uses to find the view again on reuse.
		v.setTag(name);
		if (layout instanceof XAbsLayout)
			((XAbsLayout) layout).addViewPlus(v, context, context, this);
		else if (layout instanceof XLinearLayout && frame != null)
			((XLinearLayout) layout).addView(v, context, MANAGER.scaleX(frame[2].intValue()), MANAGER.scaleY(frame[3].intValue()));
		else if (layout instanceof XLayout)
			((XLayout) layout).addView(v, context);
		else
			layout.addView(v);
		// INVISIBLE keeps the view's space in the layout.
		if ("YES".equals(def.get("hidden")))
			v.setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows the record's value at the component's "bind" (or "field") path, else its "default".
	 */
	private void bindValue(Object component, Hashtable def, Hashtable record) throws Exception {
		// The view condition applies even when nothing is bound, and only to views.
		String viewCondition = MANAGER.getStr(def, "viewCondition");
		if (viewCondition != null && component instanceof View)
			((View) component).setVisibility(evaluateViewConditions(viewCondition, record).equals("YES") ? View.VISIBLE : View.INVISIBLE);
		String bind = MANAGER.getStr(def, "bind");
		if (bind == null)
			bind = MANAGER.getStr(def, "field");
		if (bind == null)
			return;
		// A bind containing "{@" is a template filled from the record; any other bind is a path
		// looked up in the record.
		Object value = bind.indexOf("{@") >= 0 ? replaceVariables(record, bind, true) : getTargetValue(bind, record);
		if (value == null)
			value = def.get("default");
		if (value == null)
			return;
		// The first matching type wins; a component of any other type gets no value.
		if (component instanceof XSwitch)
			((XSwitch) component).setSwitchValue(value.toString());
		else if (component instanceof XTextView)
			((XTextView) component).setText(value.toString());
		else if (component instanceof XButton)
			((XButton) component).setText(value.toString());
		else if (component instanceof android.widget.TextView)
			((android.widget.TextView) component).setText(value.toString());
		else if (component instanceof ImageView)
			((ImageView) component).setImageDrawable(getImage(value.toString()));
		else if (component instanceof XSlider)
			((XSlider) component).setValue(MANAGER.parseFloat(value.toString()));
		else if (component instanceof XVerticalSlider)
			((XVerticalSlider) component).setValue(MANAGER.parseFloat(value.toString()));
		else if (component instanceof XProgressBar)
			((XProgressBar) component).setProgress((int) MANAGER.parseFloat(value.toString()));
	}

	/**
	 * The control that the component's "type" names, made anew or set up again on reuse.
	 */
	private Object makeComponent(Context context, Hashtable def, Hashtable record, View reuse, Hashtable built) throws Exception {
		// Matched in lower case, so "Label" and "label" are the same; callers pass only
		// definitions with a type, since componentNames filters out the rest.
		String type = MANAGER.getStr(def, "type").toLowerCase();
		if (type.equals("button"))
			return createButton(reuse, context, def, null, false, -1, record);
		if (type.equals("label"))
			return createLabel(reuse, context, def, record);
		if (type.equals("textview"))
			return buildTextView(reuse, context, def, record);
		if (type.equals("textfield")) {
			if (reuse != null) {
				((XEditText) reuse).initXEditText(context, def, this);
				return reuse;
			}
			// A "droppable" definition gets XEditTextEx instead of XEditText.
			XEditText field = def.get("droppable") != null ? new XEditTextEx(context, def, this) : new XEditText(context, def, this);
			// "maxLength" limits the text; "onMaxLength" runs when the limit is reached
			if (def.get("maxLength") != null)
				field.setFilters(new android.text.InputFilter[] { new MaxLengthFilter(MANAGER.getInt(def, "maxLength", 0), context, (Hashtable) def.get("onMaxLength")) });
			field.setSingleLine(true);
			field.scaleFontSize = MANAGER.getStr(def, "scaleFontSize");
			field.setTextSize(MANAGER.getReal(def, "fontsize", MANAGER.defaultFontSize));
			return field;
		}
		if (type.equals("switch"))
			return obtainSwitch(reuse, context, def, this, record);
		if (type.equals("radiogroup"))
			return createRadioGroup(reuse, context, def);
		if (type.equals("checkbox"))
			return buildButtonLayout(reuse, context, def);
		if (type.equals("slider")) {
			// On reuse the existing slider's class decides, and "direction" is ignored.
			boolean vertical = "vertical".equals(def.get("direction"));
			if (reuse instanceof XSlider)
				((XSlider) reuse).initXSlider(context, def, this);
			else if (reuse instanceof XVerticalSlider)
				((XVerticalSlider) reuse).initXSlider(context, def, this);
			else
				return vertical ? (Object) new XVerticalSlider(context, def, this) : new XSlider(context, def, this);
			return reuse;
		}
		if (type.equals("volumeslider"))
			return reuse != null ? reuse : new XVolumeSlider(context, def, this);
		if (type.equals("verticalseekbar"))
			return reuse != null ? reuse : new VerticalSeekBar(context, def, this);
		if (type.equals("segment")) {
			if (reuse == null)
				return new XSegment(context, this, def);
			((XSegment) reuse).initXSegment(context, this, def);
			return reuse;
		}
		if (type.equals("barbutton"))
			return reuse != null ? reuse : new XBarButtonItem(context, this, def);
		if (type.equals("spinner")) {
			if (reuse == null)
				return new XSpinner(context, def, def);
			((XSpinner) reuse).initXSpinner(context, def, def);
			return reuse;
		}
		if (type.equals("picker"))
			return reuse != null ? reuse : new XPicker(context, def, def);
		if (type.equals("flipper"))
			return reuse != null ? reuse : new XViewFlipper(context, buildPages(context, def, record, built).toArray(), def, def, this);
		if (type.equals("pager"))
			return reuse != null ? reuse : new XViewPager(context, buildPages(context, def, record, built), def, (Hashtable) def.get("extra"), this);
		if (type.equals("infinitepager"))
			return reuse != null ? reuse : new XInfiniteViewPager(context, buildPages(context, def, record, built), def, record, this);
		if (type.equals("coverflow"))
			return reuse != null ? reuse : new XCoverFlow(context, def, this);
		// A reused container is returned as is; its children are not built again.
		if (type.equals("panel") || type.equals("scroll") || type.equals("linear") || type.equals("relative") || type.equals("table") || type.equals("tablerow")) {
			if (reuse != null)
				return reuse;
			ViewGroup panel = type.equals("scroll") ? new XScrollLayout(context, def)
					: type.equals("linear") ? new XLinearLayout(context, def)
					: type.equals("table") ? new XTableView(context)
					: type.equals("tablerow") ? new XTableRow(context)
					: type.equals("relative") ? (ViewGroup) new XRelativeLayout(context, def) : new XAbsLayout(context, def, this);
			applyPanelBackground(panel, def);
			// Children go into the same built table as their container, so nested components can
			// be found by name beside top-level ones, and a nested name equal to another replaces
			// it.
			build(true, context, panel, (Hashtable) def.get("components"), record, built != null ? built : new Hashtable());
			return panel;
		}
		if (type.equals("progress")) {
			if (reuse == null)
				return new XProgressBar(context, def, this);
			((XProgressBar) reuse).initXProgressBar(context, def, this);
			return reuse;
		}
		if (type.equals("shape")) {
			if (reuse != null)
				return reuse;
			XShape shape = new XShape(context, def, record, this);
			shape.setPath(MANAGER.getStrArray(def, "commands"));
			return shape;
		}
		if (type.equals("canvas")) {
			if (reuse == null)
				return new XSimpleCanvas(context, def, this);
			((XSimpleCanvas) reuse).initXSimpleCanvas(context, def, this);
			return reuse;
		}
		if (type.equals("chart")) {
			if (reuse == null)
				return new XChartBase(context, def, this);
			((XChartBase) reuse).initXChartBase(context, def, this);
			return reuse;
		}
		if (type.equals("image")) {
			ImageView image = reuse != null ? (ImageView) reuse : new ImageView(context);
			Object source = MANAGER.getProp(def, "image");
			if (source != null)
				image.setImageDrawable(resolveDrawable(source, true));
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			return image;
		}
		if (type.equals("web")) {
			XWebView web = reuse != null ? (XWebView) reuse : new XWebView(context, this);
			String url = MANAGER.getStr(def, "url");
			if (url != null)
				web.loadUrl(url.indexOf(":") > 0 ? url : "file:///android_asset/" + url);
			// webView holds the web component built last.
			webView = web;
			return web;
		}
		if (type.equals("imagebutton")) {
			// the title as text, buttonimage (buttonimagepressed when pressed) as its face; a tap runs its action
			XImageButton button = reuse != null ? (XImageButton) reuse : new XImageButton(context);
			button.setText(MANAGER.getStr(def, "title"));
			Object image = MANAGER.getProp(def, "buttonimage");
			Object pressed = MANAGER.getProp(def, "buttonimagepressed", "buttonimage");
			if (image != null)
				button.setBackgroundDrawable(MANAGER.makeStateDrawable(resolveDrawable(image, false), resolveDrawable(pressed, false)));
			final Hashtable action = (Hashtable) def.get("action");
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						doAction(act, action);
					} catch (Exception e) {
						MANAGER.log("imagebutton:" + e.toString());
					}
				}
			});
			return button;
		}
		if (type.equals("dummy"))
			return reuse != null ? reuse : new XDummy(context);
		if (type.equals("adapter") || type.equals("plugin"))
			return loadAdapter(MANAGER.getStr(def, "class"), def);
		if (type.equals("class")) {
			// A controller class as a component; its parentController is this page.
			XController child = makeController(context, def, (Hashtable) def.get("extra"));
			child.parentController = this;
			return child;
		}
		// An unknown type gives null, and build skips it.
		return null;
	}

	private void applyPanelBackground(View panel, Hashtable def) throws Exception {
		// -1 is taken as no colour set.
		int color = MANAGER.getColor(def, "backgroundcolor");
		if (color != -1)
			panel.setBackgroundColor(color);
		String image = (String) MANAGER.getProp(def, "backgroundimage", "bgimage");
		if (image != null)
			panel.setBackgroundDrawable(getImage(image));
	}

	/**
	 * The pages of a pager or flipper: each of "views" is a controller ("class") or a panel of
	 * components.
	 */
	private Vector buildPages(Context context, Hashtable def, Hashtable record, Hashtable built) throws Exception {
		Vector pages = new Vector();
		// Every panel page builds into the same built table as the pager, so its components can be
		// found by name.
		Hashtable[] views = MANAGER.getDictArray(def, "views");
		for (int i = 0; views != null && i < views.length; i++) {
			if (views[i].get("class") != null) {
				XController child = makeController(context, views[i], (Hashtable) views[i].get("extra"));
				child.parentController = this;
				pages.add(child.view);
			} else {
				XAbsLayout page = new XAbsLayout(context, views[i], this);
				applyPanelBackground(page, views[i]);
				build(true, context, page, (Hashtable) views[i].get("components"), record, built != null ? built : new Hashtable());
				pages.add(page);
			}
		}
		return pages;
	}

	/**
	 * Creates the components of a createComponents action (or an event's), playing each one's
	 * showEffect; a component that already exists plays its "effect" instead.
	 */
	private void createComponents(Hashtable a) throws Exception {
		Hashtable defs = (Hashtable) a.get("components");
		if (defs == null)
			return;
		if (objects == null)
			objects = new Hashtable();
		XAbsLayout container = (XAbsLayout) view;
		String target = MANAGER.getStr(a, "target");
		// The target is the container only when it resolves to an XAbsLayout and the action is not
		// an event; otherwise the page view is used.
		if (target != null && !"event".equals(a.get("type")) && MANAGER.isKindOfClass(getTargetObject(target, variables), "XAbsLayout"))
			container = (XAbsLayout) getTargetObject(target, variables);
		Hashtable created = new Hashtable();
		// a component that exists needs no type to play its effect
		for (Enumeration e = defs.keys(); e.hasMoreElements();) {
			Object name = e.nextElement();
			Object existing = objects.get(name);
			if (!MANAGER.isKindOfClass(defs.get(name), "Hashtable"))
				continue;
			Hashtable def = (Hashtable) defs.get(name);
			// An existing component is animated in its own parent when that is an XAbsLayout, else
			// in the container; an existing one without an effect is left alone.
			if (existing instanceof View && def.get("effect") != null)
				(((View) existing).getParent() instanceof XAbsLayout ? (XAbsLayout) ((View) existing).getParent() : container)
						.animateView((View) existing, objects, (Hashtable) def.get("effect"), this);
			else if (existing == null)
				created.put(name, def);
		}
		// Only the new definitions are built, into a fresh table that is then merged into objects.
		objects.putAll(build(true, act, container, created, variables, new Hashtable()));
	}

	protected void initComponents(Hashtable objects, Hashtable properties, Hashtable extra, Hashtable layout) throws Exception {
	}
}
