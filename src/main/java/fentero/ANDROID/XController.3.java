package fentero.ANDROID;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.Toast;
import java.util.Enumeration;
import java.util.Hashtable;

abstract public class XController {

	public Hashtable objects;
	public XLayout view=null;
	public Context act=null;
	public XNavigationController navigationController;
	public XController parentController;
	protected String currentKey=null;
	protected Hashtable actionTable=null,variables=null,data=null;
	private String identifier=null;
	protected boolean suspended=false;
	protected Hashtable pendingAction;
	public String myHashKey;

	public void setTitle(){
		XNavigationController navigationController=getNavigationController();
		if(navigationController!=null)navigationController.setTitle();
	}

	// walks up to four parent levels looking for a navigation controller
	protected final XNavigationController getNavigationController(){
		// A null parent partway up the chain throws. That exception is caught below and the method
		// returns null.
		try{
			if(navigationController!=null)return navigationController;
			if(parentController.navigationController!=null)return parentController.navigationController;
			if(parentController.parentController.navigationController!=null)return parentController.parentController.navigationController;
			if(parentController.parentController.parentController.navigationController!=null)return parentController.parentController.parentController.navigationController;
			if(parentController.parentController.parentController.parentController.navigationController==null)return null;
			return parentController.parentController.parentController.parentController.navigationController;
		}catch(Exception e){
			MANAGER.log("getNavigator error: not defined yet");
			return null;
		}
	}

	public class ButtonListener implements View.OnClickListener {
		private Context context;
		private Hashtable config;
		private XController owner;
		private Hashtable extraParams;
		private AlertDialog dialog;
		private XButton button;
		private int dismissCode=-1;
		boolean locked=false; 
		/**
		 * A Handler made with no Looper argument binds to the constructing thread's Looper, so
		 * that thread must have one.
		 */
		Handler unlockHandler = new Handler() {
			public void handleMessage(Message msg) {
				try {
					locked=false;
				} catch (Exception e) {;}
			} 
		};


		public ButtonListener(Context c,Hashtable config,XButton button) {
			owner = XController.this;
			this.config = config;
			context = c;
			this.button=button;
		}
		public ButtonListener(Context c,Hashtable config,AlertDialog dlg,XButton button,int dismissCode,Hashtable extraParams) {
			owner = XController.this;
			this.config = config;
			context = c;
			dialog = dlg;
			this.button=button;
			this.dismissCode=dismissCode;
			this.extraParams=extraParams;
		}

		public void onClick(View v) {
			// k records how far onClick got and is included in the error log.
			String k="01";
			try {
				Hashtable action=(Hashtable)MANAGER.getProp(config,"action");
				// The lock is checked only after the action lookup, and it is set only when an
				// action exists, so clicks without an action are never throttled.
				if(locked)return;
				if(action!=null){
					locked=true;
					k="02";
					// lockclick is in seconds; for example 0.5 gives a 500 ms lock. If lockclick
					// is absent, MANAGER.buttonLockTime is used.
					final long lockTime=(long) (1000*MANAGER.getReal(action,"lockclick",MANAGER.buttonLockTime));
					// releases the click lock once lockTime has passed
					Thread unlockTask = new Thread() {
						public void run() {
							try {  
								Thread.sleep(lockTime);
								// The lock is released through the handler, so locked is cleared
								// on the Looper thread that built this listener, not on the
								// sleeping thread.
								unlockHandler.sendMessage(unlockHandler.obtainMessage());
							} catch (Exception e) {;}
						} 
					};
					unlockTask.start();
					String btnType=(String)action.get("type");
					if(btnType!=null && btnType.equals("toggle")){
						action.get("sequence");
						String state=button.getBtnState();
						if(state!=null){
							Hashtable payload=(Hashtable)action.get(state);
							if(payload!=null){
								owner.handleEvent(context,payload,extraParams);
								String nextState=(String) payload.get("nextState");
								payload.get("buttonimage");
								payload.get("buttonimagepressed");
								if(nextState!=null)button.setBtnState(nextState);
								MANAGER.log("nextState:"+nextState);
								payload=(Hashtable)payload.get("action");
								if(payload!=null)owner.handleEvent(context,payload,extraParams);	
							}
						}
						// Toggle buttons return here and never reach the dialog dismiss below.
						return;
					}
					String btns=button.unusedText;
					if(btns!=null){
						boolean sel_disabled=MANAGER.getBool(action,"disbaleActionOnSelected",true);
						String tags[]=btns.split(",");k="03 "+button.controller;
						// The group action runs when this button is not pressed yet, when
						// disbaleActionOnSelected is false, or when the group has a single tag.
						// With the default true, clicking an already pressed button in a larger
						// group does nothing.
						if(!button.getBtnState().equals("pressed") || !sel_disabled || tags.length==1){
							k="03 a"+button.controller;
							Hashtable objects0=button.controller.objects;

							k="04";
							// A tag missing from the controller's objects is looked up in the
							// parent layout's stash. The parent must be an XAbsLayout, or the cast
							// throws and the click is only logged.
							Hashtable stash=((XAbsLayout)button.getParent()).stash;
							for(int ii=0;ii<tags.length;ii++){
								Object obj=objects0.get(tags[ii]);
								k="04a";

								if(obj==null && stash!=null){
									obj=stash.get(tags[ii]);
								}

								if(obj!=null){
									if(MANAGER.isKindOfClass(obj,"XButton")){
										if(((XButton)obj).getBtnState().equals("pressed")){
											// Every other pressed button in the group first runs
											// its unusedTable action and is then unpressed, so at
											// most one stays pressed.
											if(!obj.equals(button)){
												if(((XButton)obj).unusedTable!=null){
													k="04B";
													owner.handleEvent(context,((XButton)obj).unusedTable,extraParams);
												}
												((XButton)obj).setBtnState("unpressed");
											}
										}
									}
								}
							}
							k="04C";
							// The clicked button flips: pressed to unpressed runs unusedTable,
							// unpressed to pressed runs stateTable.
							if(button.getBtnState().equals("pressed")){
								button.setBtnState("unpressed");
								if(button.unusedTable!=null){
									k="04D";
									owner.handleEvent(context,button.unusedTable,extraParams);
								}
							}else{
								button.setBtnState("pressed");
								if(button.stateTable!=null){
									k="04E";
									owner.handleEvent(context,button.stateTable,extraParams);
								}
							}
						}
					}else{

						if(((XButton)v).testIn){
							if(extraParams!=null){
								owner.executePropAction(context,config,extraParams);
							}else{
								owner.runAction(context,config);
							}
						}
					}
					if(dialog!=null){
						dialog.dismiss();
					}
					return;
				}
				// A button with no action only dismisses its dialog and reports dismissCode, which
				// is -1 unless the dialog constructor set it.
				if(dialog!=null){
					dialog.dismiss();
				}
				owner.onItemSelected(dismissCode);
			} catch (Exception e) {
				MANAGER.log("XController.ButtonListener:"+k+":"+e.toString());
				Toast.makeText(context,e.toString()+":"+config, Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class KeyListener implements View.OnKeyListener {
		private Context context;
		private Hashtable config;
		private EditText input;
		private XController owner;

		public KeyListener(Context c,Hashtable config,EditText input) {
			owner = XController.this;
			this.config = config;
			context = c;
			this.input=input;
		}

		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {  
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					Hashtable action=(Hashtable)MANAGER.getProp(config,"action");
					try {
						if(action!=null){
							Hashtable extra=new Hashtable();
							Hashtable param=new Hashtable();
							param.put("keyword",input.getText());
							extra.put("parameter",param);
							// This writes into the shared config, so each Enter replaces the
							// previous keyword. The value stored is the field's Editable, not a
							// String.
							config.put("extra",extra);
						}
						// dispatchAction runs even when there is no action. Returning true
						// consumes the Enter key.
						owner.dispatchAction(context,config);
						return true;
					} catch (Exception e) {
						Toast.makeText(context,e.toString()+":"+config, Toast.LENGTH_SHORT).show();			
						return false;
					}
				}   
			}
			return false;
		}
	}

	public class FocusListener implements View.OnFocusChangeListener {
		public FocusListener(Context c,Hashtable config){
		}

		public void onFocusChange(View v, boolean hasFocus) {
			try {
				// A view that is not an ImageButton throws here, and the error is ignored.
				if (hasFocus) {
					((ImageButton)v).setImageLevel(1);
				} else {
					((ImageButton)v).setImageLevel(0);
				}
			} catch (Exception e) {;}
		}
	}

	public class DialogClickListener implements DialogInterface.OnClickListener {
		private Context context;
		private Hashtable config;
		private XController owner;
		private Object items=null;
		public int selected=-1;
		public Hashtable closeAction=null;
		private Hashtable keyTarget=null;
		private String dataKey=null;
		public boolean selectOne=false;
		public Object[] listItem=null;
		public Object frecords=null;
		public DialogClickListener(Context c,Hashtable config) {
			owner = XController.this;
			this.config = config;
			context = c;
			// values takes precedence over dataList.
			items = config.get("values");
			if(items==null)items = config.get("dataList");
			closeAction=(Hashtable) config.get("closeAction");
			keyTarget=(Hashtable) config.get("objectKey");
			dataKey=(String) config.get("dataName");
		}
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Without values or dataList this is a plain button dialog: dispatch the action,
				// close it, then run closeAction.
				if(items==null){
					Hashtable payload=(Hashtable)config.get("action");
					if(payload!=null){
						owner.dispatchAction(context,config);
					}
					dialog.cancel();
					if(closeAction!=null)owner.doAction(context,closeAction);
					return;
				}
				selected=which;
				// Unless selectOne is set, a row tap only records the index and the dialog stays
				// open.
				if(!selectOne)return;
				// Android passes negative values of which for dialog buttons, so only list rows
				// reach applyObjectKey. listItem takes precedence over frecords.
				if(selected>=0 && keyTarget!=null){
					if(listItem!=null){
						owner.applyObjectKey(keyTarget,listItem[selected],dataKey);
					}else{
						owner.applyObjectKey(keyTarget,((Object[])frecords)[selected],dataKey);
					}
				}
				dialog.cancel();
				if(closeAction==null)return;				
				owner.doAction(context,closeAction);
			} catch (Exception e) {
				Toast.makeText(context,e.toString()+":"+config, Toast.LENGTH_SHORT).show();
			}
		}
	}

	protected void onItemSelected(int selected){}

	public class DataAdapter extends BaseAdapter {

		private Context context;
		Object rows[]=null;
		Hashtable listConfig;
		public int rowHeight=ViewGroup.LayoutParams.WRAP_CONTENT;
		String titleKey="title";
		public DataAdapter(Context context,Hashtable listConfig,Object[] rows) {
			this.context = context;
			try{
				this.listConfig=listConfig;
				this.rows=rows;
				// titleKey stays "title" unless listConfig sets titleName. A null listConfig is
				// ignored.
				if(listConfig.get("titleName")==null)return;
				titleKey=(String)listConfig.get("titleName");
			}catch(Exception ex){;}
		}
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {  
			CellRendererView view = null;
			if (convertView == null) {
				Object row = getItem(position);
				view = new CellRendererView(row);
			} else {
				view = (CellRendererView) convertView;
			}
			view.display(position, position == 0);
			return view;
		}  

		public View getView(int position, View convertView, ViewGroup parent) {
			CellRendererView view = null;
			if (convertView == null) {
				Object row = getItem(position);
				view = new CellRendererView(row);
			} else {
				view = (CellRendererView) convertView;
			}
			view.display(position, position == 0);
			return view;
		}  
		public int getCount() {
			if(rows==null)return 0;
			return rows.length;
		}

		public Object getItem(int position) {
			// A position past the end, or an empty list, yields null rather than throwing.
			if(rows!=null && rows.length>position){
				Object item = rows[position];
				return item;
			}
			return null;
		}
		protected final XTextView createTextView(String text,float size){
			XTextView textView=new XTextView(context);
			textView.setTextColor(Color.BLACK);
			if(text!=null)textView.setText(text);
			textView.setTextSize(17.0F);
			return textView;
		}
		public long getItemId(int position) {
			return position;
		} 

		class CellRendererView extends TableLayout {
			private XTextView label;
			private DataAdapter adapter;

			public CellRendererView(Object row) {
				super(context);
				adapter=DataAdapter.this;
				try{
					XAbsLayout layout=new XAbsLayout(adapter.context,null);
					Hashtable labelProp=null;
					if(adapter.listConfig!=null){
						labelProp=(Hashtable)adapter.listConfig.get("listLabel");
						if(labelProp!=null)label=(XTextView) MANAGER.createLabel(adapter.context,labelProp);
					}
					// Without a listLabel, a default label is used. The first two arguments are
					// MATCH_PARENT (-1) and WRAP_CONTENT (-2).
					if(label==null){
						label=adapter.createTextView("",17);
						layout.addViewToLeft(label,-1,-2,10,10,0,10);
					}else{
						layout.addViewToLeft(label,-1,-2,0,0,0,0);
					}
					addView(layout);
				}catch(Exception ex){;}
			}

			public void display(final int position,boolean multiline) {
				Object row=adapter.rows[position];
				// A String row is shown as is, and a Hashtable row shows its titleKey entry. Other
				// rows leave the label unchanged.
				if(MANAGER.isKindOfClass(row,"String")){
					label.setText(row.toString());
				}else{
					if(adapter.titleKey!=null && MANAGER.isKindOfClass(row,"Hashtable")){
						String key = (String)((Hashtable)row).get(adapter.titleKey);
						label.setText(key);
					}
				}
			}
		}
	}
	Object items[];

	public XController makeController(Context act,Hashtable config,Hashtable parameterTable) throws Exception {
		return createController(null,act,config,parameterTable);
	}
	protected final XController createController(View view,Context act,Hashtable config,Hashtable parameterTable) throws Exception {
		XController controller=null;

		// The cache key is the plist name plus the extra's text, for example "menu" or
		// "menu:{parameter=...}". A missing plist yields "null".
		String cacheKey=config.get("plist")+"";
		if(config.get("extra")!=null)cacheKey+=":"+config.get("extra").toString();

		if((controller=MANAGER.GetCache(cacheKey))!=null){
			// A cached view may still sit in its old parent. Android refuses to add a view that
			// already has a parent, so it is detached first.
			if(((ViewGroup)controller.view).getParent()!=null){
				((ViewGroup)((ViewGroup)controller.view).getParent()).removeView(((ViewGroup)controller.view));
			}
		}else{
			MANAGER.getProp(config,"type");
			String cls=(String)MANAGER.getProp(config,"class");
			String plistFile=(String)MANAGER.getProp(config,"plist");
			Hashtable extra=(Hashtable)MANAGER.getProp(config,"extra");
			Hashtable plistData=(Hashtable)MANAGER.getProp(config,"plistData");
			Hashtable k,plist=null;
			// Variables are substituted into extra.parameter only when a parameterTable is passed.
			if(parameterTable!=null && extra!=null){
				k=(Hashtable) extra.get("parameter");
				if(k!=null){
					extra.put("parameter",(Hashtable)applyAllVariables(k,variables));
				}
			}
			// With no class in the config, the plist decides. An explicit class wins; otherwise
			// cellLayout means XLIST and anything else XFORM.
			if(cls==null){
				plist=MANAGER.loadPlist(plistFile,true);
				cls=(String)plist.get("class");
				if(cls==null){
					if(plist.get("cellLayout")!=null)cls="XLIST";
					else cls="XFORM";
				}
			}	
			if(cls!=null){
				extra=(Hashtable) prepareExtra(extra);
				if(cls.equals("XFORM")){
					controller=new XFORM((XAbsLayout)view,act,plistFile,extra,plistData,getNavigationController(),config);
				}else if(cls.equals("XLIST")){
					controller=new XLIST(act,plistFile,extra,plistData,getNavigationController(),config);
				}else if(cls.equals("XTREE")){
					controller=new XTREE(act,plistFile,extra,plistData,getNavigationController(),config);
				}else if(cls.equals("XMAP")){
					controller=new XMAP(act,plistFile,extra,plistData,getNavigationController(),config);
				}else if(cls.equals("XWEB")){
					controller=new XWEB(act,plistFile,extra,plistData,getNavigationController(),config);
				}else{
					DELEGATE app=getAppDelegate();
					controller=app.makeController(act,config,parameterTable);
				}
				// This copies this controller's own field, not the result of
				// getNavigationController.
				controller.navigationController=navigationController;
			}

			// myHashKey is always set, even when caching is off and nothing is stored.
			controller.myHashKey=cacheKey;
			if(MANAGER.controllerCaching)MANAGER.AddCache(cacheKey,controller);
		}
		return controller;
	}

	/**
	 * If obj is a String, it names one variable, which gets data[stash] or data itself. If obj is
	 * a Hashtable, it maps variable names to templates resolved against data. Null results are
	 * never stored.
	 */
	public void applyObjectKey(Object obj,Object data,String stash){
		Object all=null;
		if(obj!=null){
			if(MANAGER.isKindOfClass(obj,"String")){
				if(stash!=null){
					all=(String)((Hashtable)data).get(stash);
				}else{
					all=data;
				}
				if(all!=null){
					this.setVariable((String)obj,all);
					return;
				}
				return;
			}
			Hashtable k=null;
			if(MANAGER.isKindOfClass(obj,"Hashtable")){
				k=(Hashtable)obj;
			}
			if(k!=null){
				Enumeration enums=k.keys();
				while(enums.hasMoreElements()){
					stash=(String) enums.nextElement();
					String attrName=(String)k.get(stash);
					all=(String)replaceVariables((Hashtable)data,attrName,true);
					if(all!=null)this.setVariable(stash,all);
				}
			}
		}
	}

	protected final View inflateView(View view, android.content.Context act, Hashtable config) throws Exception{
		return createViewInDialog(null,act,config,null,false);
	}
	protected final View createView(android.content.Context act, Hashtable config) throws Exception{
		return createViewInDialog(null,act,config,null,false);
	}
	protected final View createDialogView(android.content.Context act, Hashtable config,AlertDialog dialog) throws Exception{
		return createViewInDialog(null,act,config,dialog,false);
	}
	private View createViewInDialog(View view,android.content.Context act, Hashtable config,AlertDialog dialog, boolean dialogFlag) throws Exception{
		return createButton(view,act,config,dialog,false,-1,null);
	}

	protected final Object resolveValue(Hashtable data,String key,Hashtable userVariables) {
		try {
			Object value = (Object)data.get(key);
			if(value != null && MANAGER.isKindOfClass(value,"String")) {
				// A string containing "#IMPORT:" anywhere is resolved as an import. Any other
				// string is looked up against actionTable.
				if(value.toString().indexOf("#IMPORT:")<0){
					value=getTargetValue((String) value, actionTable);
				}else{
					value=resolveImport(value, data, false);
				}
			}else if(value != null && MANAGER.isKindOfClass(value,"Hashtable")){
				String type = (String)((Hashtable)value).get("type");
				// An import table loads its plist, expands macros with the extra's parameters,
				// then applies those parameters. Any exception is logged and yields null.
				if (type != null && type.equals("import")){
					type=(String)((Hashtable)value).get("plist");
					if(type!=null){
						Hashtable test=MANAGER.loadPlist(type,true);
						Hashtable extra = (Hashtable)((Hashtable)value).get("extra");
						Hashtable parameter = null;
						if(extra!=null){
							parameter = (Hashtable)extra.get("parameter");
						}
						if(parameter!=null){
							parameter=(Hashtable)applyVariables(parameter, userVariables,false);
						}
						value=applyAllVariables((Hashtable)processMacro(test,parameter,0),parameter);
					}
				}
			}
			return value;
		} catch(Exception e) {
			MANAGER.log("getDict:"+e.toString()+":"+key+":"+data);
		}
		return null;
	}

	protected final void hideInputMethods() {
		if(objects != null){
			Enumeration enums=objects.keys();
			while(enums.hasMoreElements()) {
				Object obj=objects.get(enums.nextElement());
				if(MANAGER.isKindOfClass(obj,"EditText")){
					EditText widget=(EditText)obj;
					if (pendingAction != null) {
						final Hashtable payload=pendingAction;
						pendingAction=null;
						try {
							this.doAction(act,payload);
							// pendingAction is cleared while doAction runs, so a nested call here
							// does not run it again. It is put back only if doAction succeeds, so
							// it then runs once more for every further EditText; if doAction
							// throws, it stays null.
							pendingAction = payload;
						} catch (Exception e) {
						}
					}
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(widget.getWindowToken(), 0);
				}
			}
		}

	}

}
