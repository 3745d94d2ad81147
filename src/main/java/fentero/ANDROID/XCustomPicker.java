/*
 * Builds a picker view: up to five stacked spinner columns above a row holding an OK and a cancel
 * button, all configured from one property table. Each column's rows come from the props lists or
 * from a data provider's template, and its starting position is found by matching the column's
 * init data with indexOfColumn. Selecting a spinner item writes the chosen row, or one field of
 * it, into the shared selectedData table under the keys "first" to "fifth". When the OK button is
 * clicked, commitSelection copies selectedData into proto variables named by objectkey, the dialog
 * is dismissed, and the optional closeAction is filled from selectedData and run.
 */
package fentero.ANDROID;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Enumeration;
import java.util.Hashtable;

public class XCustomPicker extends XLinearLayout {

	/**
	 * Row arrays for each column, where each row is a String or a Hashtable; a null array means
	 * that column gets no spinner.
	 */
	Object[] firstValues;
	Object[] secondValues ;
	Object[] thirdValues;
	Object[] forthValues;
	Object[] fifthValues;
	/**
	 * Current choice for each column, keyed "first" to "fifth". It is seeded from the init data,
	 * updated by the spinner listeners, and read by commitSelection and by closeAction.
	 */
	Hashtable selectedData;
	PROTO proto;
	/**
	 * Action table run after a click on the OK button, with variables filled from selectedData;
	 * when it is null the click only commits and dismisses.
	 */
	Hashtable closeAction;
	private AlertDialog dialog;
	/**
	 * Either a String naming one variable that receives the "first" choice, or a Hashtable mapping
	 * variable names to ids resolved against selectedData.
	 */
	private Object objectKey; 
	
	/**
	 * Click handler attached by createButton; it holds the outer picker, the button's props and
	 * the dialog to close.
	 */
	public class ButtonListener implements View.OnClickListener {
		private Hashtable data;
		private Context context;
		private XCustomPicker picker;
		private AlertDialog dialog;
	
		public ButtonListener(Context context,Hashtable data, XButton button){
			picker=XCustomPicker.this;
			this.data=data; this.context=context;
		}
		public ButtonListener(Context context,Hashtable data, AlertDialog dialog,XButton button){
			picker=XCustomPicker.this;
			this.data=data; this.context=context; this.dialog=dialog;
		}
		
	    /**
	     * The commit runs first, so the objectkey variables are set before the close action is
	     * applied and run; the dialog is dismissed even when closeAction is null.
	     */
	    public void onClick(View v) {
	    	try {
				picker.commitSelection();
	    		if(dialog!=null) dialog.dismiss();
	    		
			    if(closeAction==null)return ;
			    Hashtable proto_props=null;
			    // applyVariables fills closeAction with values from selectedData, and the
			    // resulting table is what doAction receives.
			    proto_props=(Hashtable)proto.applyVariables(closeAction ,selectedData,true);
			    System.out.println("appliedAction "+proto_props);
			    Object[] actions=null;
			    // The "actions" list is only printed here; doAction is handed the whole table.
			    actions=(Object[]) proto_props.get("actions");
	
			    if( actions !=null)
				 for(int j=0;j < actions.length; j++){
					 Object item=actions[j];
					 System.out.println("action "+item);
				 }//for
			    proto.doAction(context , proto_props);
				
			} catch (Exception e) {
				// Any exception, including a failed cast of the props, ends in a short toast
				// showing the error and the button's props instead of propagating.
				Toast.makeText(context, e.toString()+":"+data, Toast.LENGTH_SHORT).show();
			}
	    	 
	    }//onClick
	}//class
	
	/**
	 * Background precedence: "backgroundimage" comes first; otherwise generalbutton.xml is used
	 * when there is no "buttonimage" or its name contains "/"; otherwise a state drawable is built
	 * from the normal and pressed image names. The click listener is tied to the given dialog.
	 */
	private View createButton(Context context,Hashtable proto_props,AlertDialog dialog) throws Exception {
		
		XButton btn=null; Object btnImageOBJ=null;
		int btnColor=-1; Double dFontSize=null;   
		
		String btnText=null; 
		String buttonImage=null;
		String buttonImagePressed=null;
		
		
		btnText=(String) MANAGER.getProp(proto_props , "title");
		buttonImage=(String) MANAGER.getProp(proto_props , "buttonimage");
		buttonImagePressed=(String) MANAGER.getProp(proto_props , "buttonimagepressed");
		MANAGER.getProp(proto_props , "selectedimage");
		// A missing pressed image reuses the normal one, so the state drawable always gets two
		// names.
		if(buttonImagePressed==null) buttonImagePressed=buttonImage;
		
		btn=new XButton(context, proto);
		btn.setText(btnText) ;
		
		// A result of -1 is treated as "not set", and the button keeps its default color.
		btnColor=MANAGER.getColor(proto_props , "textcolor");
		if(btnColor!=-1) btn.setTextColor(btnColor);
		btnColor=MANAGER.getColor(proto_props , "backgroundcolor");
		if(btnColor!=-1) btn.setBackgroundColor(btnColor);
		dFontSize=MANAGER.getDouble(proto_props ,  "fontsize");
		if(dFontSize!=null) btn.setTextSize(dFontSize.floatValue());
		
		String bgImg=(String) MANAGER.getProp(proto_props , "backgroundimage");
		if(bgImg!=null){ 
			btn.setBackgroundDrawable(proto.getImage(bgImg));
		}else if(buttonImage==null || buttonImage.indexOf("/")>=0 ){
			if((btnImageOBJ=proto.getImage("generalbutton.xml"))!=null)
				btn.setBackgroundDrawable( (Drawable)btnImageOBJ);
		}else
			btn.setBackgroundDrawable( 	MANAGER.makeStateDrawableFromNames(buttonImage, buttonImagePressed) );
		
		
		btn.setOnClickListener(
			new ButtonListener(context,proto_props,dialog,btn)
		);
		
		Hashtable action=null;
		// For an action table, the button's state comes from "currentState", falling back to
		// "defaultState" when that is missing or empty.
		if(	(action=(Hashtable)MANAGER.getProp( proto_props , "action"))!=null){
			String currentState=null;
			if( (currentState=(String) MANAGER.getProp(action,"currentState")) ==null || currentState.length()==0)
			    	currentState=(String) MANAGER.getProp(action,"defaultState");
			btn.btnState=currentState;
		}
		
		return btn;
		
	}//createButton
	
	
	/**
	 * One spinner per column whose row array is non-null; the listeners read each spinner's
	 * current position from these fields.
	 */
	XSpinner firstSpinner; 
	XSpinner secondSpinner;
	XSpinner thirdSpinner ;
	XSpinner forthSpinner ;
	XSpinner fifthSpinner ;
	 
	 /**
	  * Default sizes, replaced in the constructor by the matching "<ordinal>ColumnWidth" and
	  * "<ordinal>ColumnHeight" props.
	  */
	 private int firstColumnWidth=300; 
	 private int secondColumnWidth=300; 
	 private int thirdColumnWidth=300; 
	 private int forthColumnWidth=300; 
	 private int fifthColumnWidth=300; 

	 private int firstColumnHeight=44; 
	 private int secondColumnHeight=44; 
	 private int thirdColumnHeight=44; 
	 private int forthColumnHeight=44; 
	 private int fifthColumnHeight=44; 
	 
	 /**
	  * Only the "template" entry's "subfolders" array is used, and it replaces that column's rows.
	  */
	 private Hashtable firstDataProvider=null;
	 private Hashtable secondDataProvider=null;
	 private Hashtable thirdDataProvider=null;
	 private Hashtable forthDataProvider=null;
	 private Hashtable fifthDataProvider=null;
	 
	 
	 private Hashtable firstColumnStyle=null;
	 private Hashtable secondColumnStyle=null;
	 private Hashtable thirdColumnStyle=null;
	 private Hashtable forthColumnStyle=null;
	 private Hashtable fifthColumnStyle=null;
	 
	 /**
	  * Passed to XSpinner together with the rows.
	  */
	 private String firstTitleColumnName=null;
	 private String secondTitleColumnName=null;
	 private String thirdTitleColumnName=null;
	 private String forthTitleColumnName=null;
	 private String fifthTitleColumnName=null;

	 /**
	  * For Hashtable rows, the key used both to match the init data and to pick the value stored
	  * in selectedData.
	  */
	 String firstDataColumnName=null;
	 String secondDataColumnName=null;
	 String thirdDataColumnName=null;
	 String forthDataColumnName=null;
	 String fifthDataColumnName=null;
	 
	 /**
	  * Initial value of each column, put into selectedData and matched against the rows to find
	  * the starting position.
	  */
	 private String firstInitData=null;
	 private String secondInitData=null;
	 private String thirdInitData=null;
	 private String forthInitData=null;
	 private String fifthInitData=null;
	 
	 /**
	  * Starting spinner positions; 0 when there is no match or no init data.
	  */
	 private int firstSelectedIndex=0;
	 private int secondSelectedIndex=0;
	 private int thirdSelectedIndex=0;
	 private int forthSelectedIndex=0;
	 private int fifthSelectedIndex=0;
	 
	 /**
	  * Touch handler for image buttons. The image level is 1 while the finger is inside the button
	  * and 0 otherwise. Releasing inside commits the selection and dismisses the dialog; releasing
	  * outside only dismisses. It never runs closeAction.
	  */
	 public class TouchListener implements View.OnTouchListener {
			
			private Hashtable data;
			private XCustomPicker picker;
			private AlertDialog dialog;
			public TouchListener(Context context,Hashtable data, XImageButton pressedButton){
				picker=XCustomPicker.this;
				this.data=data;
			}
			public TouchListener(Context context, Hashtable data, AlertDialog dialog,XImageButton pressedButton){
				picker=XCustomPicker.this;
				this.data=data; this.dialog=dialog;
			}
		    public boolean onTouch(View btn, MotionEvent event) {
		    	 
		    	 int eventAction = event.getAction();
		    	 boolean inside=false;
		    	 
		    	 int x1=(int)event.getX();
		    	 int y1=(int)event.getY();
		    	 
		    	 int w1=btn.getMeasuredWidth();
		    	 int h1=btn.getMeasuredHeight();
		    	 
		    	 // The bounds are strict: with a width of 100, x=100 or x=0 counts as outside.
		    	 if(x1>0 && x1 <w1 && y1>0 && y1 <h1)  inside=true;
		    	 
		    	 // Returning true on down and move keeps the remaining events of the gesture
		    	 // coming to this handler.
		    	 if(eventAction==MotionEvent.ACTION_DOWN || eventAction==MotionEvent.ACTION_MOVE) {
		    		 
		    		 if(inside) ((ImageButton)btn) .setImageLevel(1);
		    		 else ((ImageButton) btn ) .setImageLevel(0);
		    		
		    		 return true;
		    		 
		    	 }else if(eventAction==MotionEvent.ACTION_UP) {
		    		 
		    		 ((ImageButton) btn) .setImageLevel(0);
			    	 try {
			    		 // Both branches dismiss the dialog; only a release inside commits.
			    		 if(inside){
			    			 picker.commitSelection();
			    			 if(dialog!=null) dialog.dismiss();
			    		 }else{
			    			 if(dialog!=null) dialog.dismiss();
			    		 }
					} catch (Exception e) {
						// Errors are logged, not rethrown, and the event still counts as handled.
						MANAGER.log("PROTO-ProcessAction :"+e.toString()+":"+data);
					}
		    		 
		    		 return true;
		    		 
		    	 }else if(eventAction==MotionEvent.ACTION_OUTSIDE) {
		    		 ((ImageButton) btn ) .setImageLevel(0);
		    		 return true;
		    		 
		    	 }else if(eventAction==MotionEvent.ACTION_CANCEL) {
		    		 ((ImageButton) btn ) .setImageLevel(0);
		    		 return true;
		    	 }	 
		    	 
		    	 // Any other action is left unconsumed.
		    	 return false;
		   }//onTouch
	 
	  }// TouchListener
	 
	 
	 // Copies the selected values into the variables named by objectkey
	 protected final void commitSelection() {
			 
		 // With no objectkey, nothing is copied to variables.
		 if (objectKey == null) return;
		 // A String key receives only the "first" column's choice; a missing choice leaves the
		 // variable untouched.
		 if(MANAGER.isKindOfClass(objectKey, "String") ) {
			 String objectValue=(String) selectedData.get("first");
			 if(objectValue !=null)
				proto.setVariable((String)objectKey, objectValue);
			
		} else if(MANAGER.isKindOfClass(objectKey, "Hashtable") ) {
			// Each entry maps a variable name to an id resolved against selectedData; ids that
			// resolve to null are skipped, and the entries are visited in Hashtable enumeration
			// order.
			Hashtable kt=(Hashtable)objectKey;
			if(kt==null) return;
			Enumeration enumKeys = kt.keys();  
			while(enumKeys.hasMoreElements()){
				String varName=(String)enumKeys.nextElement();
				String idName=(String)kt.get(varName);
				String valueObj=(String) proto.resolveValue(selectedData, idName);
				if(valueObj!=null) proto.setVariable(varName, valueObj);
			}
		}
	 }
	  
	 /**
	  * Returns the first row that equals datum, either as a String or through the row's columnName
	  * field. 0 is returned for no match and for a null datum or null rows, which cannot be told
	  * apart from a match on row 0. For example, ["a","b"] with "b" gives 1, and with "z" gives 0.
	  */
	 private static int indexOfColumn(Object[] values,String datum,String columnName){
		 if(datum ==null ||  values==null) return 0;
		 
		 if (columnName!=null) {
			 for(int j=0;j < values.length; j++){
				  Object item0=values[j];
				  if(MANAGER.isKindOfClass( item0, "String") ){
					if( datum.equals((String)item0) ) return j;
				  }else if(MANAGER.isKindOfClass( item0, "Hashtable") ) {
					 Hashtable item=(Hashtable)item0;
					 // Hashtable rows that lack the column are skipped.
					 String matcher =(String)item.get(columnName);
					 if(matcher !=null)
						 if( matcher.equals(datum) )  return j;
				  }
			 }
		 }else { // columnName==null
			 // Without a column name only String rows can match; each other row is printed and
			 // skipped.
			 for(int j=0;j < values.length; j++){
				 Object item0=values[j];
				 if(MANAGER.isKindOfClass( item0, "String") ){
					 if( datum.equals((String)item0) ) {
						 return j;
					 }
				 }else {
					 System.out.println("CustomPicker error:no dataColumnName:"+datum+":"+item0);
				 }
			 }//for
		}
		return 0;
	 }
	  
	 /**
	  * Stores a String row, or a Hashtable row's dataColumnName value (the whole row when there is
	  * no data column), under the column key. An out-of-range index is caught and logged, and
	  * selectedData is left as it was.
	  */
	 protected final void storeSelectedData(Object[] columnValues,String objFieldName,int index,String dataColumnName){
		 try {
			 Object data=null;
			 data=columnValues[index];
			 if(MANAGER.isKindOfClass( data, "String"))
				 selectedData.put(objFieldName, data);
			 else {
				 // With a column name, a Hashtable row contributes only that field. If the field
				 // is absent, Hashtable.put rejects the null value, and the catch below leaves
				 // selectedData unchanged.
				 selectedData.put(objFieldName, dataColumnName==null ? data : ((Hashtable)data).get(dataColumnName));
			 }
		} catch (Exception e) {
			System.out.println("SetSelectedData  "+e.toString()+":"+objFieldName+":"+index+":"+dataColumnName);
		}
	 }
	   
	  /**
	   * Reads every setting from proto_props, builds the column spinners, then the button row. Any
	   * exception is rethrown as a plain Exception whose message carries only "XCustomPicker:" and
	   * the original toString.
	   */
	  protected XCustomPicker(Context context,Hashtable proto_props,AlertDialog dialog,PROTO proto) throws Exception{
	  	super(context);
	  	  this.proto=proto; this.dialog=dialog;
	    try {
	      MANAGER.getInt(proto_props,"columnNum",1);
	      firstColumnWidth=MANAGER.getInt(proto_props,"firstColumnWidth",firstColumnWidth);
	      secondColumnWidth=MANAGER.getInt(proto_props,"secondColumnWidth",secondColumnWidth);
	      thirdColumnWidth=MANAGER.getInt(proto_props,"thirdColumnWidth",thirdColumnWidth);
	      forthColumnWidth=MANAGER.getInt(proto_props,"forthColumnWidth",forthColumnWidth);
	      fifthColumnWidth=MANAGER.getInt(proto_props,"fifthColumnWidth",fifthColumnWidth);
	    
	      firstColumnHeight=MANAGER.getInt(proto_props,"firstColumnHeight",firstColumnHeight);
	      secondColumnHeight=MANAGER.getInt(proto_props,"secondColumnHeight",secondColumnHeight);
	      thirdColumnHeight=MANAGER.getInt(proto_props,"thirdColumnHeight",thirdColumnHeight);
	      forthColumnHeight=MANAGER.getInt(proto_props,"forthColumnHeight",forthColumnHeight);
	      fifthColumnHeight=MANAGER.getInt(proto_props,"fifthColumnHeight",fifthColumnHeight);

	      objectKey=MANAGER.getProp(proto_props , "objectkey");
	      closeAction=(Hashtable)MANAGER.getProp(proto_props , "closeAction");
	      
	      firstDataProvider=(Hashtable)MANAGER.getProp(proto_props , "firstDataProvider");
	      secondDataProvider=(Hashtable)MANAGER.getProp(proto_props , "secondDataProvider");
	      thirdDataProvider=(Hashtable)MANAGER.getProp(proto_props , "thirdDataProvider");
	      forthDataProvider=(Hashtable)MANAGER.getProp(proto_props , "forthDataProvider");
	      fifthDataProvider=(Hashtable)MANAGER.getProp(proto_props , "fifthDataProvider");
	      
	      firstColumnStyle=(Hashtable)MANAGER.getProp(proto_props , "firstColumnStyle");
	      secondColumnStyle=(Hashtable)MANAGER.getProp(proto_props , "secondColumnStyle");
	      thirdColumnStyle=(Hashtable)MANAGER.getProp(proto_props , "thirdColumnStyle");
	      forthColumnStyle=(Hashtable)MANAGER.getProp(proto_props , "forthColumnStyle");
	      fifthColumnStyle=(Hashtable)MANAGER.getProp(proto_props , "fifthColumnStyle");


	      // "values" takes priority over "firstList" for the first column.
	      firstValues=(Object[])MANAGER.getProp(proto_props , "values");
	      if(firstValues==null)
	    	  firstValues=(Object[])MANAGER.getProp(proto_props , "firstList");
	      secondValues=(Object[])MANAGER.getProp(proto_props , "secondList");
	      thirdValues=(Object[])MANAGER.getProp(proto_props , "thirdList");
	      forthValues=(Object[])MANAGER.getProp(proto_props , "forthList");
	      fifthValues=(Object[])MANAGER.getProp(proto_props , "fifthList");
      
	      firstTitleColumnName=(String)MANAGER.getProp(proto_props , "firstTitleColumnName");
	      secondTitleColumnName=(String)MANAGER.getProp(proto_props , "secondTitleColumnName");
	      thirdTitleColumnName=(String)MANAGER.getProp(proto_props , "thirdTitleColumnName");
	      forthTitleColumnName=(String)MANAGER.getProp(proto_props , "forthTitleColumnName");
	      fifthTitleColumnName=(String)MANAGER.getProp(proto_props , "fifthTitleColumnName");
	      
	      firstDataColumnName=(String)proto_props.get("firstDataColumnName");
	      secondDataColumnName= (String)MANAGER.getProp(proto_props , "secondDataColumnName");
	      thirdDataColumnName= (String)MANAGER.getProp(proto_props , "thirdDataColumnName");
	      forthDataColumnName= (String)MANAGER.getProp(proto_props , "forthDataColumnName");
	      fifthDataColumnName= (String)MANAGER.getProp(proto_props , "fifthDataColumnName");
	      
	      firstInitData=(String)MANAGER.getProp(proto_props , "firstInitData");
	      secondInitData=(String)MANAGER.getProp(proto_props , "secondInitData");
	      thirdInitData=(String)MANAGER.getProp(proto_props , "thirdInitData");
	      forthInitData=(String)MANAGER.getProp(proto_props , "forthInitData");
	      fifthInitData=(String)MANAGER.getProp(proto_props , "fifthInitData");

	      // Only columns with init data get an entry here; the others have none until their
	      // spinner reports a selection.
	      selectedData=new Hashtable();
	      if(firstInitData!=null) selectedData.put("first", firstInitData);
	      if(secondInitData!=null) selectedData.put("second", secondInitData);
	      if(forthInitData!=null) selectedData.put("forth", forthInitData);
	      if(thirdInitData!=null) selectedData.put("third", thirdInitData);
	      if(fifthInitData!=null) selectedData.put("fifth", fifthInitData);
	     
	      Hashtable listResultTemplate=null;
	      // A provider with a template overrides the props list, even with null when "subfolders"
	      // is absent, and in that case the column gets no spinner.
	      if(firstDataProvider!=null  &&  (listResultTemplate=(Hashtable)firstDataProvider.get("template"))!=null)
	    	  firstValues=(Object[])listResultTemplate.get(	"subfolders"	);
	      
	      if(secondDataProvider!=null  &&  (listResultTemplate=(Hashtable)secondDataProvider.get("template"))!=null)
	    	  secondValues=(Object[])listResultTemplate.get(	"subfolders"	);
	      
	      if(thirdDataProvider!=null  &&  (listResultTemplate=(Hashtable)thirdDataProvider.get("template"))!=null)
	    	  thirdValues=(Object[])listResultTemplate.get(	"subfolders"	);
	      
	      if(forthDataProvider!=null  &&  (listResultTemplate=(Hashtable)forthDataProvider.get("template"))!=null)
	    	  forthValues=(Object[])listResultTemplate.get(	"subfolders"	);
	      
	      if(fifthDataProvider!=null  &&  (listResultTemplate=(Hashtable)fifthDataProvider.get("template"))!=null)
	    	  fifthValues=(Object[])listResultTemplate.get(	"subfolders"	);
	      
	      // Positions are computed after the provider overrides, so the init data is matched
	      // against the final rows.
	      firstSelectedIndex=indexOfColumn(firstValues ,firstInitData,firstDataColumnName);
	      secondSelectedIndex=indexOfColumn(secondValues ,secondInitData,secondDataColumnName);
	      thirdSelectedIndex=indexOfColumn(thirdValues ,thirdInitData,thirdDataColumnName);
	      forthSelectedIndex=indexOfColumn(forthValues ,forthInitData,forthDataColumnName);
	      fifthSelectedIndex=indexOfColumn(fifthValues ,fifthInitData,fifthDataColumnName);
	      
     
	      // Spinners are stacked in column order, with the button row added last.
	      this.setOrientation(LinearLayout.VERTICAL);  

	   
	      
	      if(firstValues!=null){
	    	  firstSpinner=
	    		new XSpinner(context,firstColumnStyle,firstValues,firstTitleColumnName);
	    	  // The starting position is set before the listener is attached.
	    	  firstSpinner.setSelection(firstSelectedIndex);
	    	  addView(firstSpinner,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	    	  firstSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

					@Override	
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Stores the row at the spinner's current position under "first", as a
						// String or as the data column's value.
						int selected=firstSpinner.getSelectedItemPosition();
						storeSelectedData(firstValues, "first", selected, firstDataColumnName);
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
	    		  
	    	  });
	      }

	      
     
	      if(secondValues!=null){
		    	  secondSpinner=
		    		new XSpinner(context,secondColumnStyle,secondValues,secondTitleColumnName);
		    	  secondSpinner.setSelection(secondSelectedIndex);
		    	  
		    	  addView(secondSpinner,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		    	  secondSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							int selected=secondSpinner.getSelectedItemPosition();
							// Same as the first column, stored under "second".
							storeSelectedData(secondValues, "second", selected, secondDataColumnName);
							
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
		    		  
		    	  });

	       }
	      

	      
	      if(thirdValues!=null){
		    	  thirdSpinner=
		    		new XSpinner(context,thirdColumnStyle,thirdValues,thirdTitleColumnName);
		    	  thirdSpinner.setSelection(thirdSelectedIndex);
		    	  
		    	  addView(thirdSpinner,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		    	  thirdSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							int selected=thirdSpinner.getSelectedItemPosition();
							// Same as the first column, stored under "third".
							storeSelectedData(thirdValues, "third", selected, thirdDataColumnName);
							
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
		    		  
		    	  });
	      }
	      

	      if(forthValues!=null){
		    	  forthSpinner=
		    		new XSpinner(context,forthColumnStyle,forthValues,forthTitleColumnName);
		    	  forthSpinner.setSelection(forthSelectedIndex);
		    	  
		    	  addView(forthSpinner,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		    	  forthSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							int selected=forthSpinner.getSelectedItemPosition();
							// Same as the first column, stored under "forth".
							storeSelectedData(forthValues, "forth", selected, forthDataColumnName);
							
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
		    		  
		    	  });
	      }

	      if(fifthValues!=null){
		    	  fifthSpinner=
		    		new XSpinner(context,fifthColumnStyle,fifthValues,fifthTitleColumnName);
		    	  fifthSpinner.setSelection(fifthSelectedIndex);
		    	  
		    	  addView(fifthSpinner,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		    	  fifthSpinner.setOnItemSelectedListener(new OnItemSelectedListener(){

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							int selected=fifthSpinner.getSelectedItemPosition();
							// Same as the first column, stored under "fifth".
							storeSelectedData(fifthValues, "fifth", selected, fifthDataColumnName);
							
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							
						}
		    		  
		    	  });
	      }
     
	      
	      View btn1=null;
	      Hashtable okBtn=null;
	     // Holds the OK and cancel buttons and is added below the spinners.
	     XAbsLayout btnLayout=new XAbsLayout(context);

	     // Without an "okButton" prop, a default table with a black title and generalbutton.xml is
	     // built and placed with addViewToRight at a fixed width of 100. A supplied table is laid
	     // out by addView from its own entries.
	     if( (okBtn=(Hashtable)proto_props.get("okButton")) ==null)	{
	    	 	okBtn=new Hashtable();
	    	 	okBtn.put("type", "button");
	    	 	okBtn.put("title", "확인");
	    	 	okBtn.put("textcolor", "0,0,0,1");
	    	 	okBtn.put("backgroundimage", "generalbutton.xml");
	    	 	
	    	 	btn1= createButton(context,okBtn,this.dialog);
	    	 	btnLayout.addViewToRight(btn1,100,ViewGroup.LayoutParams.WRAP_CONTENT,20,0,20,0);
	     } else { 
	    	 	// Both paths go through createButton, so the OK button always gets a
	    	 	// ButtonListener bound to this dialog.
	    	 	btn1= createButton(context,okBtn,this.dialog);
	    	 	btnLayout.addView(btn1,okBtn ) ;
	     }
	     
	      View btn2=null;
	      Hashtable cancelBtn=null;
	      // Without a "cancelButton" prop, a default table mirroring the OK default is placed with
	      // addViewToLeft at the same fixed width.
	      if( (cancelBtn=(Hashtable)proto_props.get("cancelButton"))		==null){
	    	  		cancelBtn=new Hashtable();
	    	  		cancelBtn.put("textcolor", "0,0,0,1");
	    	  		cancelBtn.put("type", "button");
	    	  		cancelBtn.put("title", "취소");
	    	  		cancelBtn.put("backgroundimage", "generalbutton.xml");
	    	  	
	    	  		// Cancel is built by proto.createDialogView rather than createButton, so it
	    	  		// gets none of this class's listeners.
	    	  		btn2= proto.createDialogView(context,cancelBtn,this.dialog);
	    	  	
	    	  		btnLayout.addViewToLeft(btn2,100,ViewGroup.LayoutParams.WRAP_CONTENT,20,0,20,0);
	     }
	     else { 
	    	 	btn2=proto.createDialogView(context,cancelBtn,this.dialog);
	    	 	btnLayout.addView(btn2,cancelBtn ) ;
	     }
	      
	     	// The button row is added last, so it sits below every spinner.
	     	addView(btnLayout,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	    } catch (Exception e) {
    		throw new Exception ("XCustomPicker:"+e.toString());
	    }
	  }
	  
}//xCustomPicker
