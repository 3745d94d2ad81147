package fentero.ANDROID;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class XController {
	Hashtable folderData;
	Object [] items;
	public Hashtable objects;	 
	public Hashtable lData;	 
	public XLayout headerRight=null;
	public XLayout headerLeft=null;
	public XLayout view=null;
	public Context act=null;
	public XController parentController;
	protected Hashtable extraData=null;
	protected Hashtable variables=null;
	private String identifier=null;
	
    public Object getTargetObject(String holder, Hashtable data, boolean isDataAdapter) throws Exception
    {
    	int i;
    	if (holder.indexOf("@")==0) holder=holder.substring(1);
		String [] elements=parseToken(holder);
		// each entry tells whether a following else branch is to run
		Stack ifStack=new Stack(); 
		Object current=this;
		Object prevObj=null;
		String prevEl=""; 
		String fstate="00";
		boolean skipToEnd=false;
		if (data!=null && data.get(elements[0])!=null){
			current=data;
		}
		try{
					if (elements.length>1){
						for (i=0;i<elements.length;i++)
						{
							String element=elements[i];
							if (element.indexOf("{@")>=0) 
								element=(String)resolveValue(data, element, isDataAdapter);
							String lcName=element.toLowerCase();
							prevEl=element;
							prevObj=current;
							String nextElement=null;
							if (i<elements.length-1) nextElement=elements[i+1];
							if (current==null) current=this; 
							fstate="01";
							Hashtable oData=null;
							if (MANAGER.isKindOfClass(current,"XController")) 
								oData=((XController)current).objects;
							if (MANAGER.isKindOfClass(current,"XAbsLayout")) 
								oData=((XAbsLayout)current).stash;
							fstate="02";
							if (element.startsWith("if("))
							{
								Object cd=resolveParenthesizedValue(element, data);
								if (cd.equals("YES")) {
									skipToEnd=false;
									ifStack.push("NO");
								}else {
									skipToEnd=true;
									ifStack.push("YES"); 									
								}
								MANAGER.log("if "+skipToEnd+" "+cd);
							}
							else if (element.equals("else"))
							{
								if (ifStack.lastElement().equals("YES")) skipToEnd=false;
								else skipToEnd=true;
								MANAGER.log("else "+skipToEnd+" "+ifStack.lastElement());
							}else if (element.startsWith("else_if("))
							{
								if (ifStack.lastElement().equals("YES")){
									Object cd=resolveParenthesizedValue(element, data);
									if (cd.equals("YES")) {
										skipToEnd=false;
										ifStack.pop();
										ifStack.push("NO");
									}else {
										skipToEnd=true;
									}									
								}
								else skipToEnd=true; 
							}else if (element.equals("end_if"))
							{
								ifStack.pop();
								if (ifStack.size()>0) {
									if (ifStack.lastElement().equals("YES"))
										skipToEnd=true;
									else skipToEnd=false;
								}else skipToEnd=true;									
							}else if (skipToEnd==false){
								if (element.equals("self")){
									current=this;
								}else if (element.equals("parent")){
									fstate="03";
									if (current==null) return null;
									fstate="04";
									if (((XController)current).parentController!=null)
										current=((XController)current).parentController;
									else if (MANAGER.isKindOfClass(current,"View")){
										current=((View)current).getParent();
										while (current!=null && !MANAGER.isKindOfClass(current, "XAbsLayout"))
											if (MANAGER.isKindOfClass(current, "View"))
												current=((View)current).getParent();
											else current=null;										
									}
								}else if (element.equals("navigator")){
									// the target stays unchanged
								}else if (element.equals("leftNavigationItem")){
									current=((XController)current).headerLeft;
								}else if (element.equals("rightNavigationItem")){
									current=((XController)current).headerRight;
								}else if(element.equals("segment") && MANAGER.isKindOfClass(current,"XBarButtonItem")){
									current=((XBarButtonItem)current).segment;
								}else if (element.equals("record") && MANAGER.isKindOfClass(current, "XFORM")){
									if (((XFORM)current).variables==null) 
										((XFORM)current).variables=new Hashtable();
									current=(((XFORM)current).variables);  
								}else if (element.equals("record") && MANAGER.isKindOfClass(current, "XLIST")){
									if (((XLIST)current).variables==null) 
										((XLIST)current).variables=new Hashtable();
									current=(((XLIST)current).variables);  
								}else if (element.equals("_selectNext") && MANAGER.isKindOfClass(current, "XLIST")){
									((XLIST)current).selectNext();
								}else if (element.equals("_selectPrev") && MANAGER.isKindOfClass(current, "XLIST")){
									((XLIST)current).selectPrev();
								}else if (element.equals("list") && MANAGER.isKindOfClass(current, "XLIST")){
									String listName=elements[++i];
									current=((XLIST)current).resolveReference(listName);
								}else if (element.equals("selectedRowNum") && MANAGER.isKindOfClass(current, "XLIST")){
									current=new Integer(((XLIST)current).getSelectedRowNum());
								}else if (element.equals("lastRowNum") && MANAGER.isKindOfClass(current, "XLIST")){
									current=new Integer(((XLIST)current).items.length-1);
								}else if (element.equals("selected") && MANAGER.isKindOfClass(current, "XLIST")){
									if (((PROTO)current).items!=null && ((PROTO)current).getSelectedRowNum()>=0)
										current=(Hashtable)((PROTO)current).items[((PROTO)current).getSelectedRowNum()];
									else current=null;  
								}else if (element.equals("folder") && MANAGER.isKindOfClass(current, "XLIST")){
									String folderName=elements[++i];
									current=((XLIST)current).resolveReference(folderName);
								}else if (element.indexOf("_bringToFront")==0 && MANAGER.isKindOfClass(current,"View")){
									((View)current).getParent().bringChildToFront(((View)current));
								}else if (element.indexOf("_sendToBack")==0 && MANAGER.isKindOfClass(current,"View")){
									ViewGroup vp=(ViewGroup)((View)current).getParent();
									vp.removeView(((View)current)); 
									RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams)((View)current).getLayoutParams();  
									vp.addView(((View)current),0,lp);
									 
								}else if (element.indexOf("_remove(")==0 && MANAGER.isKindOfClass(current, "PROTO")){
									Object args[]=splitAndResolveArgs(element, data);  
									Object obj; 
									if ((obj=oData.get((String)args[0]))!=null){
										if (MANAGER.isKindOfClass(obj,"View"))  {
											MANAGER.log("REMOVE "+current+":"+((ViewGroup)((View)obj).getParent()));
											((ViewGroup)((View)obj).getParent()).removeView((View)obj);
										}
										else if (MANAGER.isKindOfClass(obj,"PROTO")) {
											((ViewGroup)((View)((PROTO)obj).view).getParent()).removeView((View)((PROTO)obj).view);
											((PROTO)obj).unbindDrawables();
										}else if (MANAGER.isKindOfClass(obj,"XAdapter")) 
											((XAdapter)obj).freeData();
										oData.remove((String)args[0]);									
									}
								}else if (element.indexOf("_remove")==0 && MANAGER.isKindOfClass(current, "XAdapter")){
										((XAdapter)current).freeData();
								}else if (element.equals("tabledata") && MANAGER.isKindOfClass(current, "XLIST")){
									current=(Object [])((XLIST)current).items;  
								}else if (element.equals("state") && MANAGER.isKindOfClass(current, "XButton")){
									current=((XButton)current).getBtnState();
								}else if (element.equals("subfolders") && MANAGER.isKindOfClass(current, "XTREE")){
									if (((XLIST)current).folderData==null) return null;
									current=((XLIST)current).folderData.get("subfolders");
								}else if (element.equals("subfolders") && MANAGER.isKindOfClass(current, "Hashtable")){
									current=((Hashtable)current).get("subfolders");
								}else if (element.indexOf("_items")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									Object args[]=splitAndResolveArgs(element, data);
									int recordIndex=findArgumentIndex((String)args[0], (Object [])current);
									if (recordIndex>=0 && recordIndex<((Object [])current).length)
										current=((Object [])current)[recordIndex];
									else return null;
								}else if (element.indexOf("_items")==0){
									// an index lookup on anything but an array leaves the target unchanged
								}else if (element.indexOf("_move")==0 && MANAGER.isKindOfClass(current,"View")){
									Object args[]=splitAndResolveArgs(element, data);
									ViewParent vp=((View)current).getParent();
									if (MANAGER.isKindOfClass(vp, "XAbsLayout")){
										if (args.length>=5)
										((XAbsLayout)vp).animateView((View)current, MANAGER.parseFloat((String)args[0])
													, MANAGER.parseFloat((String)args[1])
													, MANAGER.parseFloat((String)args[2])
													, MANAGER.parseFloat((String)args[3])
													, MANAGER.parseFloat((String)args[4])
											);
										else if (args.length>=4)
										((XAbsLayout)vp).animateView((View)current, MANAGER.parseFloat((String)args[0])
													, MANAGER.parseFloat((String)args[1]), MANAGER.parseFloat((String)args[2])
													, MANAGER.parseFloat((String)args[3]), 0);
									}
								}else if (element.indexOf("_rotate")==0 && MANAGER.isKindOfClass(current,"View")){
									Object args[]=splitAndResolveArgs(element, data);
									if (args.length>=4){
										RotateAnimation ra = new RotateAnimation( MANAGER.parseFloat((String)args[0]), MANAGER.parseFloat((String)args[1]), RotateAnimation.RELATIVE_TO_SELF, MANAGER.parseFloat((String)args[2]), RotateAnimation.RELATIVE_TO_SELF, MANAGER.parseFloat((String)args[3]));
										if (args.length>=5){
											ra.setFillAfter(true); 
											ra.setDuration((long)(MANAGER.parseFloat((String)args[4])*1000f));
										}
										if (args.length>=6){
											ra.setInterpolator(AnimationUtils.loadInterpolator(act, 17432585));
										}
										ra.setFillAfter(true); 
										((View)current).startAnimation(ra);
								    }
								}else if (element.indexOf("left")==0 && MANAGER.isKindOfClass(current,"View")){
									ViewParent vp=((View)current).getParent();
									if (MANAGER.isKindOfClass(vp, "XAbsLayout")){
										current=(""+((XAbsLayout)vp).getPosition((View)current,1));
									}
								}else if (element.indexOf("_registSensor")==0 && MANAGER.isKindOfClass(current,"XAbsLayout"))
								{
									((XAbsLayout)current).registSensor();
								}else if (element.indexOf("_unregistSensor")==0 && MANAGER.isKindOfClass(current,"XAbsLayout"))
								{
									((XAbsLayout)current).unregistSensor();
								}else if (element.indexOf("top")==0 && MANAGER.isKindOfClass(current,"View")){
									ViewParent vp=((View)current).getParent();
									if (MANAGER.isKindOfClass(vp, "XAbsLayout")){
										current=(""+((XAbsLayout)vp).getPosition((View)current,2));
									}
								}else if (element.indexOf("width")==0 && MANAGER.isKindOfClass(current,"View")){
									ViewParent vp=((View)current).getParent();
									if (MANAGER.isKindOfClass(vp, "XAbsLayout")){
										current=(""+((XAbsLayout)vp).getPosition((View)current,3));
									}
								}else if (element.indexOf("height")==0 && MANAGER.isKindOfClass(current,"View")){
									ViewParent vp=((View)current).getParent();
									if (MANAGER.isKindOfClass(vp, "XAbsLayout")){
										current=((""+((XAbsLayout)vp).getPosition((View)current,4)));
									}
								}else if (element.indexOf("_setInputText")==0 && MANAGER.isKindOfClass(current, "WebView")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XWebView)current).setInputText((String)args[0], (String)args[1]);
								}else if (element.indexOf("_execute")==0 && MANAGER.isKindOfClass(current, "WebView")){
									splitAndResolveArgs(element, data);
									String ares=(String)resolveValue(data, elements[++i], isDataAdapter);
									((XWebView)current).executeScript(ares);
								}else if (element.indexOf("_setTitle(")==0 && MANAGER.isKindOfClass(current, "PROTO")){
									Object args[]=splitAndResolveArgs(element, data); 
									((PROTO)current).setTitle((String)args[0]);
								}else if (element.indexOf("_setType(")==0 && MANAGER.isKindOfClass(current, "XMAP")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XMAP)current).setType((String)args[0]);									
								}else if (element.indexOf("_gotoPlace(")==0 && MANAGER.isKindOfClass(current, "XMAP")){
									Object args[]=splitAndResolveArgs(element, data); 
									MANAGER.log("gotoplace "+args[0]+","+args[1]+","+args[2]+","+args[3]+":"+data);
									((XMAP)current).gotoPlace(MANAGER.parseFloat((String)args[0]), MANAGER.parseFloat((String)args[1]), MANAGER.parseFloat((String)args[2]), MANAGER.parseFloat((String)args[3]));
								}else if (element.indexOf("_gotoMyPlace")==0 && MANAGER.isKindOfClass(current, "XMAP")){ 
									MANAGER.log("gotoMyPlace");
									((XMAP)current).gotoMyPlace();
								}else if (element.indexOf("_setText(")==0 && MANAGER.isKindOfClass(current, "TextView")){
									Object arg=resolveParenthesizedValue(element, data);
									String nl=MANAGER.replaceStr((String)arg, "\\at", "@");
									nl=MANAGER.replaceStr((String)nl, "\\n", "\n");
									((TextView)current).setText((String)nl);
								}else if (element.indexOf("_getTime(")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									current=(""+((XTextView)current).getTime());
								}else if (element.indexOf("_addTime(")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XTextView)current).addTime(Integer.parseInt((String)args[0]));  
								}else if (element.indexOf("_startStopWatch(")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XTextView)current).startStopWatch((String)args[0],Integer.parseInt((String)args[1]),false);
								}else if (element.indexOf("_restartStopWatch(")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XTextView)current).startStopWatch((String)args[0],Integer.parseInt((String)args[1]),true);
								}else if (element.indexOf("_stopStopWatch")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									((XTextView)current).stopTimer();
								}else if (lcName.indexOf("_setbackground(")==0 && MANAGER.isKindOfClass(current, "View")){
									Object args[]=splitAndResolveArgs(element, data);
									((View)current).setBackgroundDrawable(getImage((String)args[0]));   
								}else if (lcName.indexOf("_setbgcolor(")==0 && MANAGER.isKindOfClass(current, "View")){
									Object args[]=splitAndResolveArgs(element, data);
									if (args.length>=4)
										((View)current).setBackgroundColor(MANAGER.getColor((String)args[0]+","+args[1]+","+args[2]+","+args[3]));
								}else if (element.indexOf("_setText(")==0 && MANAGER.isKindOfClass(current, "XLabel")){
									Object arg=resolveParenthesizedValue(element, data);
									((XTextView)current).setText((String)arg);
								}else if (element.indexOf("_setText(")==0 && MANAGER.isKindOfClass(current, "XButton")){
									Object arg=resolveParenthesizedValue(element, data);
									((XButton)current).setText((String)arg);
								}else if (element.indexOf("_setState(")==0 && MANAGER.isKindOfClass(current, "XButton")){
									Object arg=resolveParenthesizedValue(element, data);
									((XButton)current).setBtnState((String)arg);
								}else if (element.indexOf("_setText(")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									Object arg=resolveParenthesizedValue(element, data);
									((XTextView)current).setText((String)arg);
								}else if (element.indexOf("_setMask(")==0 && MANAGER.isKindOfClass(current, "String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>=2){
										String sep=(String)args[1];
										String buffer=MANAGER.keepHexDigits((String)current);
										String maskedValue="";
										String maskSegments[]=((String)args[0]).split(sep);
										String arr[]=maskSegments;
										int a = 0;
										for (a=0; a<arr.length;a++){
											String maskSegment=arr[a];
											if(buffer.length()<=maskSegment.length()) break;
											if (maskedValue.length()>0)
												maskedValue=maskedValue+sep+buffer.substring(0, maskSegment.length());
											else maskedValue=buffer.substring(0, maskSegment.length());
											buffer=buffer.substring(maskSegment.length());
										}
										if (a<maskSegments.length){
											if (maskedValue.length()>0 && buffer.length()>0){
												maskedValue=maskedValue+sep+buffer;
											}else if (buffer.length()>0)
												maskedValue=buffer;
										}
										current=maskedValue;									
									}
								}else if (element.equals("_enable") && MANAGER.isKindOfClass(current, "XButton")){
									((XButton)current).setEnabled(true);
								}else if (element.equals("_disable") && MANAGER.isKindOfClass(current, "XButton")){
									((XButton)current).setEnabled(false);
								}else if (element.equals("_enable") && MANAGER.isKindOfClass(current, "XEditText")){
									((XButton)current).setEnabled(true);
								}else if (element.equals("_disable") && MANAGER.isKindOfClass(current, "XEditText")){
									((XButton)current).setEnabled(false);
								}else if (element.indexOf("_enableAction")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									((XEditText)current).setDisable(false);  
								}else if (element.indexOf("_disableAction")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									((XEditText)current).setDisable(true);  
								}else if (element.indexOf("_enableAction")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									((XEditText)current).setDisable(false);  
								}else if (element.indexOf("_setFocus")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									Object arg=resolveParenthesizedValue(element, data);
									((XEditText)current).setFocus();
								}else if ((element.indexOf("_getText")==0 || element.indexOf("_getValue")==0) && MANAGER.isKindOfClass(current, "XEditText")){
									current=((XEditText)current).getText().toString();
								}else if ((element.indexOf("_getText")==0 || element.indexOf("_getValue")==0) && MANAGER.isKindOfClass(current, "XTextView")){
									current=((XTextView)current).getText().toString();
								}else if ((element.indexOf("_getText")==0 || element.indexOf("_getValue")==0) && MANAGER.isKindOfClass(current, "XLabel")){
									current=((XLabel)current).getText().toString();
								}else if (element.indexOf("text")==0 && MANAGER.isKindOfClass(current, "XTextView")){
									current=((XTextView)current).getText();
								}else if (element.indexOf("text")==0 && MANAGER.isKindOfClass(current, "XLabel")){
									current=((XLabel)current).getText();
								}else if (element.indexOf("_setURL(")==0 && MANAGER.isKindOfClass(current, "XAbsLayout")){
									Object args[]=splitAndResolveArgs(element, data);
									MANAGER.log("SETURL "+args[0]);
									int count=((ViewGroup)current).getChildCount();
									for (int k=0;k<count;k++)
									{
										View vi;
										if (MANAGER.isKindOfClass((vi=((ViewGroup)current).getChildAt(k)),"ImageView"))
											recycleBitmap((ImageView)vi);
									}
									((XAbsLayout)current).removeAllViews();
									if (((String)args[0]).startsWith("http"))  {
										ImageView iv=new ImageView(act.getApplicationContext());
										ImgLoader imgl=new ImgLoader(iv);
										imgl.execute((String)args[0]);
										((XAbsLayout)current).addView(iv,-1,-1);
									}else {
										ImageView iv=new ImageView(act.getApplicationContext()); 
										iv.setImageDrawable(getImage((String)args[0]));
										((XAbsLayout)current).addView(iv,-1,-1);
									}
								}else if (element.indexOf("_setImage(")==0 && MANAGER.isKindOfClass(current, "XAbsLayout")){
									Object args[]=splitAndResolveArgs(element, data);
									MANAGER.log("SETURL "+args[0]);
									int count=((ViewGroup)current).getChildCount();
									for (int k=0;k<count;k++)
									{
										if (MANAGER.isKindOfClass(((ViewGroup)current).getChildAt(k),"ImageView"))
										{
											ImageView iv=(ImageView)((ViewGroup)current).getChildAt(k);
											Drawable d=iv.getDrawable();
											d.setCallback(null); 
										}									
									}
									((XAbsLayout)current).removeAllViews();
									if (((String)args[0]).startsWith("http"))  {
										ImageView iv=new ImageView(act.getApplicationContext());
										ImgLoader imgl=new ImgLoader(iv);
										imgl.execute((String)args[0]);
										((XAbsLayout)current).addView(iv,-1,-1);
									}else {
										ImageView iv=new ImageView(act.getApplicationContext()); 
										iv.setImageDrawable(getImage((String)args[0]));
										((XAbsLayout)current).addView(iv,-1,-1);
									}
								}else if (lcName.indexOf("_getvalue")==0 && MANAGER.isKindOfClass(current, "XVerticalSlider")){
										current=(""+((XVerticalSlider)current).getValue());
								}else if (lcName.indexOf("_setvalue")==0 && MANAGER.isKindOfClass(current, "XVerticalSlider")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XVerticalSlider)current).setValue(MANAGER.parseFloat((String)args[0]));
								}else if (lcName.indexOf("_setvalue")==0 && MANAGER.isKindOfClass(current, "XSlider")){
									Object args[]=splitAndResolveArgs(element, data); 
									((XSlider)current).setValue(MANAGER.parseFloat((String)args[0]));
								}else if (lcName.indexOf("_getvalue")==0 && MANAGER.isKindOfClass(current, "XSlider")){
									current=(""+((XSlider)current).getSliderValue());
								}else if (lcName.indexOf("_setbuttonimage")==0 && MANAGER.isKindOfClass(current, "XButton")){
									Object args[]=splitAndResolveArgs(element, data);
									if (args.length>=2)
										((XButton)current).setBtnImage((String)args[0], (String)args[1]);
									else if (args.length>0)
										((XButton)current).setBtnImage((String)args[0], (String)args[0]);
								}else if ((lcName.indexOf("_gettext")==0 || element.toLowerCase().indexOf("_getvalue")==0) && MANAGER.isKindOfClass(current, "XSlider")){
									current=(""+((XSlider)current).getSliderValue());
								}else if (lcName.indexOf("_settextcolor")==0 && MANAGER.isKindOfClass(current, "TextView")){
									Object args[]=splitAndResolveArgs(element, data);
									((TextView)current).setTextColor(MANAGER.getColor((String)args[0]+","+args[1]+","+args[2]+","+args[3]));  
								}else if (element.indexOf("_setVisible")==0 && MANAGER.isKindOfClass(current, "View")){
									Object args[]=splitAndResolveArgs(element, data);
									if (args[0].equals("YES"))
										((View)current).setVisibility(View.VISIBLE); 
									else if (args[0].equals("NO"))
										((View)current).setVisibility(View.INVISIBLE);									
								}else if (element.indexOf("_hide")==0 && MANAGER.isKindOfClass(current, "View")){
									((View)current).setVisibility(View.INVISIBLE);									
								}else if (element.indexOf("_show")==0 && MANAGER.isKindOfClass(current, "View")){
									((View)current).setVisibility(View.VISIBLE);
								}else if (element.indexOf("text")==0 && MANAGER.isKindOfClass(current, "XEditText")){
									current=((XLabel)current).getText();
								}else if (element.indexOf("_getData")==0 && MANAGER.isKindOfClass(current, "XAdapter")){
									Object args[]=splitAndResolveArgs(element, data); 
									MANAGER.log("getData:"+element+":"+args);
									current=((XAdapter)current).getData(args);
								}else if (element.indexOf("_loadAdapter")==0 && MANAGER.isKindOfClass(current, "Hashtable")){
									Object args[]=splitAndResolveArgs(element, data); 
									XAdapter xa;
									if ((xa=(XAdapter)((Hashtable)current).get((String)args[0]))==null){
										Class ac=null;
										try{
											ac=Class.forName((String)args[0]);
										}catch(Exception eu){}
										if (ac==null && ((String)args[0]).indexOf(".")<0) try{
											ac=Class.forName("fentero.EXTENDED."+((String)args[0]));
										}catch(Exception eu){}
										if (ac==null && ((String)args[0]).indexOf(".")<0) 
											try{
											ac=Class.forName("fentero.ANDROID."+((String)args[0]));
										}catch(Exception eu){}
										if (ac!=null){
											xa=(XAdapter)ac.newInstance();
											if (xa instanceof XAdapter) {
												xa.isDataAdapter=isDataAdapter;
												xa.initWithDict(null, (PROTO) this);
												((Hashtable)current).put((String)args[0], xa);
											}
										}
									}
									current=xa;
								}else if (element.indexOf("_setData")==0 && MANAGER.isKindOfClass(current, "XAdapter")){
									Object args[]=splitAndResolveArgs(element, data);
									current=((XAdapter)current).getData(args);
								}else if (element.indexOf("_getData")==0 && MANAGER.isKindOfClass(current, "XAbsLayout")){
									Object args[]=splitAndResolveArgs(element, data);
									if (((XAbsLayout)current).adapter!=null) 
										current=((XAbsLayout)current).adapter.getData(args);									
								}else if (element.indexOf("_getData")==0 && MANAGER.isKindOfClass(current, "XLocationAdapter")){
									Object args[]=splitAndResolveArgs(element, data); 
									current=((XAdapter)current).getData(args);									
								}else if (element.indexOf("_getInputText")==0 && MANAGER.isKindOfClass(current, "XWebView")){
									Object args[]=splitAndResolveArgs(element, data); 
									current=((XWebView)current).getInputText((String)args[0]);
								}else if (element.indexOf("_matches")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>0){
										current=matchItems((Object [])current, (String)args[0]);
									}
								}else if (element.indexOf("_scramble")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									int k;
									Object temp;
									Object [] arr=(Object [])current;
									for (k=0;k<arr.length;k++){
										temp=arr[k];
										int randPos=(int)Math.floor(Math.random()*arr.length);
										arr[k]=arr[randPos];
										arr[randPos]=temp;
									}									
									current=arr;
								}else if (element.indexOf("_lastItem")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									int k;
									if ((k=((Object [])current).length-1)>=0){
										Hashtable itemData=(Hashtable)((Object [])current)[k];
										current=itemData;
									}								
								}else if (element.indexOf("_subarray")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									Object args[]=splitAndResolveArgs(element, data); 
									Object [] arr=((Object [])current);
									if (args!=null && args.length>=2){
										int i1,i2;
										Vector v=new Vector();
										i1=MANAGER.parseInt((String)args[0]); i2=MANAGER.parseInt((String)args[1]);
										for (int k=0;k<arr.length;k++){
											if (k>=i1 && k<=i2)
												v.add(arr[k]);
										}
										current=v.toArray();
									}									
								}else if (element.indexOf("_json")==0 && MANAGER.isKindOfClass(current, "Ljava")){
									Object [] arr=((Object [])current);
									JSONArray jarr=new JSONArray();
									for (int k=0;k<arr.length;k++){
										if (MANAGER.isKindOfClass(arr[k], "Hashtable"))
											jarr.put(new JSONObject((Hashtable)arr[k]));
									}
									current=jarr.toString();									
								}else if (element.indexOf("_json")==0 && MANAGER.isKindOfClass(current, "Hashtable")){
									JSONObject json=new JSONObject((Hashtable)current);
									current=json.toString();									
								}else if (element.indexOf("_saveToDB(")==0 && MANAGER.isKindOfClass(current, "Hashtable")){
									Object args[]=splitAndResolveArgs(element, data); 
									MANAGER.getAppDel().updateDataHolder((String)args[0], MANAGER.plistToXml((Hashtable)current));
								}else if (element.indexOf("_saveToDB(")==0 && MANAGER.isKindOfClass(current, "String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length<2) {
										MANAGER.log("_saveToDB must have two parameter");
									}else {
										DELEGATE appDel=MANAGER.getAppDel();
										String content=appDel.selectDataHolder((String)args[0]);
										Hashtable pData=null;
										if (content!=null) {
											pData=(new XMLPROP(new ByteArrayInputStream(content.getBytes("utf8")))).getPlist();
										}else pData=new Hashtable();
										pData.put((String)args[1], current);
										appDel.updateDataHolder((String)args[0], MANAGER.plistToXml(pData));
									}
								}else if (element.equals("localdb")){
									if (i<elements.length-1){
										DELEGATE appDel=MANAGER.getAppDel();
										String subElement=elements[++i]; 
										String fullElement=subElement; 
										if (subElement.indexOf("executeSql(")==0 || subElement.indexOf("_executeSql(")==0){
											try{
												String q=(String)resolveParenthesizedValue(subElement, data);  
												MANAGER.log("executesql "+q);
												if (q.toLowerCase().startsWith("select ")){
													current=MANAGER.dbAdapter.getArrayData(q);
												}else MANAGER.dbAdapter.executeStatement(q);
											}catch(Exception eu){MANAGER.log("ExecuteDql exception:"+subElement);};
										}else if (holder.indexOf("_initialize(")<0 && holder.indexOf("=(")<0){
											String content=appDel.selectDataHolder(subElement);
											if (content!=null && content.indexOf("<dict>")>=0 && content.indexOf("</dict>")>=0) {
												current=(new XMLPROP(new ByteArrayInputStream(content.getBytes("utf8")))).getPlist();
											}  
											else {
												current=content;	 
											}
										}else {
											String nextSubElement=elements[++i]; 
											
											Hashtable pData=null;
											Hashtable rootpData=null;
											// walk down the nested keys until the assignment or initializer
											while (nextSubElement.indexOf("_initialize(")<0 && nextSubElement.indexOf("=(")<0){
												if (pData==null){
													String content=appDel.selectDataHolder(subElement);
													if (content!=null) {
														pData=(new XMLPROP(new ByteArrayInputStream(content.getBytes("utf8")))).getPlist();
													}  
													else {
														pData=new Hashtable();	 
													}
													rootpData=pData;
												}else {
													Hashtable childData=new Hashtable();
													pData.put(subElement, childData);
													pData=childData;
												}
												if (i<elements.length-1){
													subElement=nextSubElement;  
													nextSubElement=elements[++i]; 
												}
												MANAGER.log("USERDB "+fullElement+":"+subElement+":"+nextSubElement+":"+elements.length);
											}
											if (nextSubElement.startsWith("_initialize(")){
												if (rootpData==null){
													String content=appDel.selectDataHolder(subElement);
													if (content==null) {
														content=(String)resolveParenthesizedValue(nextSubElement, data);
														appDel.updateDataHolder(subElement, content);
														current=content;
													}else current=content;
												}else{
													String subEntry=null;
													if ((subEntry=((String)pData.get(subElement)))==null){
														String newEntry=(String)resolveParenthesizedValue(nextSubElement, data);
														pData.put(subElement, newEntry);
														appDel.updateDataHolder(fullElement, MANAGER.plistToXml(rootpData));
														current=newEntry;
													}else current=subEntry;
												}
											}else if (nextSubElement.startsWith("=(")){
												if (rootpData==null){
													String newEntry=(String)resolveParenthesizedValue(nextSubElement, data);
													appDel.updateDataHolder(subElement, newEntry);
													current=newEntry;
												}else {													
													String newEntry=(String)resolveParenthesizedValue(nextSubElement, data);
													pData.put(subElement, newEntry);													
													appDel.updateDataHolder(fullElement, MANAGER.plistToXml(rootpData));
													current=newEntry;
												}
											}
										}
									}									
								}else if (element.equals("system")){
									if (i<elements.length-1){
										DELEGATE appDel=MANAGER.getAppDel();
										String subElement=elements[++i]; 
										if (subElement.indexOf("uuid")==0){
											current=MANAGER.UUID;
										}else if (subElement.indexOf("_setProgressTitle(")==0){
											Object args[]=splitAndResolveArgs(subElement, data); 
											MANAGER.progressTitle=(String)args[0]; 
										}else if (subElement.indexOf("import(")==0){
											current=MANAGER.loadPlist((String)resolveParenthesizedValue(subElement, data), true);									
										}else if (subElement.indexOf("log(")==0){
											try{
												Object content=resolveParenthesizedValue(subElement, data);
												int vidx=subElement.indexOf("(");
												int ridx=subElement.lastIndexOf(")");
												
												if (MANAGER.isKindOfClass(content, "String"))
													MANAGER.log("system.log"+subElement.substring(vidx,ridx+1)+"="+content);
												else if (MANAGER.isKindOfClass(content, "Hashtable"))
													MANAGER.log("system.log"+subElement.substring(vidx,ridx+1)+"="+MANAGER.plistToXml((Hashtable)content));
												else if (MANAGER.isKindOfClass(content, "Ljava"))
													MANAGER.log("system.log"+subElement.substring(vidx,ridx+1)+"=["+((Object [])content)[0]+"]");
												
											}catch(Exception eu){
												MANAGER.log("system.log exception "+subElement);
											};
										}else if (subElement.indexOf("currentTime")==0){
											current=""+(int) (System.currentTimeMillis()/1000);
										}else if (subElement.indexOf("_setProgressMessage(")==0){
											Object args[]=splitAndResolveArgs(subElement, data); 
											MANAGER.progressMessage=(String)args[0]; 
										}else if (subElement.startsWith("call(")){
											Object args[]=splitAndResolveArgs(subElement, data); 
											Hashtable params=new Hashtable();
											for (int k=1;k<args.length;k++){
												String fs=(String)args[k];
												int cidx=fs.indexOf("=");
												if (cidx>=0)
													params.put(fs.substring(0,cidx), fs.substring(cidx+1));
												else params.put(k+"", fs);
											}
											executeNamedAction(this.act, (String)args[0], params);
										}else if (subElement.indexOf("_testWifi")==0){
											try{
												ConnectivityManager mConnectivity = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
												if (mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) 
													current="YES";
												else current="NO"; 				 
											}catch(Exception ne){current="YES";}
										}else if (subElement.indexOf("_test3g")==0){
											try{
												ConnectivityManager mConnectivity = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
												if (mConnectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting()) 
													current="YES";
												else current="NO"; 				 
											}catch(Exception ne){current="YES";}
										}
									}
										
								}else if (element.indexOf("_parseJson")==0 && MANAGER.isKindOfClass(current,"String")){
									try{
										JSONArray jarr=new JSONArray((String)current);
										Object iarr[]=MANAGER.parseJSONArray(jarr);
										current=iarr;
									}catch(Exception e){
										try{
											JSONObject json=new JSONObject((String)current);
											Hashtable items=MANAGER.parseJSON(json);
											current=items;									
										}catch(Exception et){
											MANAGER.log("_parse error:"+et.toString());
										}
									}
								}else if (element.indexOf("_addItem(")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									Object args[]=splitAndResolveArgs(element, data); 
									Object [] itemArr=(Object [])current;
									if (args!=null && args.length>0){
										Vector v=new Vector();
										for (int k=0;k<itemArr.length;k++)
											v.add(itemArr[k]);
										for (int k=0;k<args.length;k++)
											v.add(args[k]);
										current=v.toArray();
									}
								}else if (element.indexOf("_append")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									Object args[]=splitAndResolveArgs(element, data); 
									Object [] itemArr=(Object [])current;
									if (args!=null && args.length>0){
										Vector v=new Vector();
										for (int k=0;k<itemArr.length;k++)
											v.add(itemArr[k]);
										Object childArr[]=null;
										try{
											JSONArray jarr=new JSONArray((String)args[0]);
											childArr=MANAGER.parseJSONArray(jarr);
											for (int k=0;k<childArr.length;k++)
												v.add(childArr[k]);
									
										}catch(Exception e){
											try{
												JSONObject json=new JSONObject((String)args[0]);
												Hashtable itemData=MANAGER.parseJSON(json);
												v.add(itemData);									
											}catch(Exception eu){
												MANAGER.log("_append error:"+eu.toString()+":"+args[0]);
											}
										}
										current=v.toArray();
									}
								}else if (element.indexOf("_insert")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									Object args[]=splitAndResolveArgs(element, data); 
									Object [] itemArr=(Object [])current;
									if (args!=null && args.length>=2){
										Vector v=new Vector();
										int cnt=MANAGER.parseInt((String)args[0]);
										for (int k=0;k<itemArr.length && k<cnt;k++)
											v.add(itemArr[k]);
										Object childArr[]=null;
										try{
											JSONArray jarr=new JSONArray((String)args[1]);
											childArr=MANAGER.parseJSONArray(jarr);
											for (int k=0;k<childArr.length;k++)
												v.add(childArr[k]);									
										}catch(Exception e){
											try{
												JSONObject json=new JSONObject((String)args[1]);
												Hashtable itemData=MANAGER.parseJSON(json);
												v.add(itemData);									
											}catch(Exception eu){
												MANAGER.log("_insert error:"+eu.toString()+":"+args[1]);
											}
										}
										for (int k=Math.max(cnt,0);k<itemArr.length;k++)
											v.add(itemArr[k]);
										current=v.toArray();
									}
								}else if (element.indexOf("_length")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									current=""+((Object [])current).length;									
								}else if (element.indexOf("_length")==0){
									current="1";									
								}else if (element.indexOf("_split")==0 && MANAGER.isKindOfClass(current,"String")){
									Object st=resolveParenthesizedValue(element, data);
									current=((String)current).split((String)st);
								}else if (element.indexOf("_strlen")==0 && MANAGER.isKindOfClass(current,"String")){
									current=""+((String)current).length();
								}else if (element.indexOf("_replaceBlank")==0 && MANAGER.isKindOfClass(current,"String")){
									current=MANAGER.replaceStr((String)current,  " ", "%20");
									MANAGER.log("replaceBlank "+current);
								}else if (element.indexOf("_removeBlank")==0 && MANAGER.isKindOfClass(current,"String")){
									current=MANAGER.replaceStr((String)current,  " ", "%20");
									MANAGER.log("removeBlank "+current);
								}else if (element.indexOf("_left")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>0){
										int len=MANAGER.parseInt((String)args[0]);
										if ((len)<((String)current).length())
											current=((String)current).substring(0, len);   
									}
								}else if (element.indexOf("_append")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>0){
										current=((String)current)+(String)args[0];   
									}
								}else if (element.indexOf("_substr")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>=2){
										current=((String)current).substring(MANAGER.parseInt((String)args[0]), MANAGER.parseInt((String)args[1]));  
									}else if (args.length>0)
										current=((String)current).substring(MANAGER.parseInt((String)args[0]));  
								}else if (element.indexOf("_endsWith(")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length==1){
										if (((String)current).endsWith((String)args[0]))
											current="YES";
										else current="NO";
									}else if (args.length==3){
										if (((String)current).endsWith((String)args[0]))
											current=args[1];
										else current=args[2];
									}
								}else if (element.indexOf("_startsWith")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length==1){
										if (((String)current).startsWith((String)args[0]))
											current="YES";
										else current="NO";
									}else if (args.length==3){
										if (((String)current).startsWith((String)args[0]))
											current=args[1];
										else current=args[2];
									}
								}else if (element.indexOf("_indexof")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>0){
										current=""+((String)current).indexOf((String)args[0]);   
									}
								}else if (element.indexOf("_lastindexof")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>0){
										current=""+((String)current).lastIndexOf((String)args[0]);   
									}
								}else if (element.indexOf("_replacestr")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data); 
									if (args.length>=2){
										current=MANAGER.replaceStr((String)current, (String)args[0], (String)args[1]);   
									}
								}else if (element.indexOf("_replacemacro")==0 && MANAGER.isKindOfClass(current,"String")){
									// pairs of macro and replacement, separated by '|'
									String macro = "{#lp}|(|{#rp}|)|{#Lp}|{|{#Rp}|}|{#LP}|[|{#RP}|]|{#quat}|'|{#Quat}|\"|{#comma}|,|{#dot}|.|{$lp}|(|{$rp}|)|{$Lp}|{|{$Rp}|}|{$LP}|[|{$RP}|]|{$quat}|'|{$Quat}|\"|{$comma}|,|{$dot}|.";
									String arr[]=macro.split("[|]");
									for (int k=0;k<arr.length;k+=2)
										current=MANAGER.replaceStr((String)current, arr[k], arr[k+1]);   
									String crs=(String)current;
									crs=MANAGER.replaceStr((String)current,"{#blank}","");
									crs=MANAGER.replaceStr((String)crs,"{#space}"," ");
									crs=MANAGER.replaceStr((String)crs,"{#empty}","");
									crs=MANAGER.replaceStr((String)crs,"{#return}","\n");
									crs=MANAGER.replaceStr((String)crs,"{#tab}","\t");
									current=crs;
									MANAGER.log("macro replaced:"+current);
								}else if (element.indexOf("_base64encode")==0 && MANAGER.isKindOfClass(current,"String")){
									current=BASE64.encode((String)current);  
								}else if (element.indexOf("_base64decode")==0 && MANAGER.isKindOfClass(current,"String")){
									current=new String(BASE64.decode((String)current));
								}
								else if (element.indexOf("_add(")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									MANAGER.log("ADD:"+element+":"+args[0]+":"+current);
									long lv;
									try
									{
										double dv=Double.parseDouble((String)current);
										if (args.length>0){
											double iv=Double.parseDouble((String)args[0]);
											lv=(long)(dv+iv);
											current=""+lv;
										}
									}catch(Exception e2){
										MANAGER.log("_add exception "+current+":"+args[0]+":"+e2.toString());										
										throw e2;
									}
								}else if (element.indexOf("_isEmpty")==0 && MANAGER.isKindOfClass(current,"String")){
									if (((String)current).length()==0) current="YES";
									else current="NO";
								}else if (element.indexOf("_isEmpty")==0){
									current="NO";
								}else if (element.indexOf("_notEmpty")==0 && MANAGER.isKindOfClass(current,"String")){
									if (((String)current).length()==0) current="NO";
									else current="YES";
								}else if (element.indexOf("_notEmpty")==0){
									current="YES"; 
								}else if (element.indexOf("_contains")==0 && MANAGER.isKindOfClass(current,"String")){
									String cmp=(String)resolveParenthesizedValue(element, data);
									if (((String)current).indexOf(cmp)>=0)
										current="YES";
									else current="NO";
								}else if (element.indexOf("_startsWith")==0 && MANAGER.isKindOfClass(current,"String")){
									String cmp=(String)resolveParenthesizedValue(element, data);
									if (((String)current).startsWith(cmp))
										current="YES";
									else current="NO";
								}else if (element.indexOf("_endsWith")==0 && MANAGER.isKindOfClass(current,"String")){
									String cmp=(String)resolveParenthesizedValue(element, data);
									if (((String)current).endsWith(cmp))
										current="YES";
									else current="NO";
								}else if (element.indexOf("_less(")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]; 
									if ((args=splitAndResolveArgs(element, data))!=null && args.length>=3){
										if (Float.parseFloat((String)current)<Float.parseFloat((String)args[0]))
										current=args[1];
										else current=args[2]; 
									}else if (args!=null && args.length>0){
										if (Float.parseFloat((String)current)<Float.parseFloat((String)args[0]))
										current="YES";
										else current="NO";									
									}
								}else if (element.indexOf("_leq(")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[];
									if ((args=splitAndResolveArgs(element, data))!=null && args.length>=3){
										if (Float.parseFloat((String)current)<=Float.parseFloat((String)args[0]))
										current=args[1];
										else current=args[2];										
									}else if (args!=null && args.length>0){
										if (Float.parseFloat((String)current)<=Float.parseFloat((String)args[0]))
										current="YES";
										else current="NO";									
									}
								}else if (element.indexOf("_geq(")==0 && MANAGER.isKindOfClass(current,"String")){ 
									Object args[];
									if ((args=splitAndResolveArgs(element, data))!=null && args.length>=3){
										if (Float.parseFloat((String)current)>=Float.parseFloat((String)args[0]))
										current=args[1];
										else current=args[2];										
									}else if (args!=null && args.length>0){
										if (Float.parseFloat((String)current)>=Float.parseFloat((String)args[0]))
										current="YES";
										else current="NO";									
									}
								}else if (element.indexOf("_great(")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[];
									if ((args=splitAndResolveArgs(element, data))!=null && args.length>=3){
										if (Float.parseFloat((String)current)>Float.parseFloat((String)args[0]))
										current=args[1];
										else current=args[2];										
									}else if (args!=null && args.length>0){
										if (Float.parseFloat((String)current)>Float.parseFloat((String)args[0]))
										current="YES";
										else current="NO";									
									}
								}else if (element.indexOf("_and(")==0){
									Object cmp=resolveParenthesizedValue(element, data);
									if (MANAGER.isKindOfClass(current,"String") && MANAGER.isKindOfClass(cmp,"String")){
										if (current.equals("YES") && cmp.equals("YES"))
											current="YES";
										else current="NO";
									}else current="NO";
								}else if (element.indexOf("_or(")==0){
									Object cmp=resolveParenthesizedValue(element, data);
									if (MANAGER.isKindOfClass(current,"String") && MANAGER.isKindOfClass(cmp,"String")){
										if (current.equals("YES") || cmp.equals("YES"))
											current="YES";
										else current="NO";
									}else current="YES";
								}else if (element.indexOf("_indexof(")==0){
									Object cmp=resolveParenthesizedValue(element, data);
									if (MANAGER.isKindOfClass(current,"String") && MANAGER.isKindOfClass(cmp,"String")){
										int cv=((String)current).indexOf((String)cmp);
										current=cv+"";
									}else current="-1";
								}else if (element.equals("_not") ){
									if (MANAGER.isKindOfClass(current,"String")){
										if (current.equals("YES"))
											current="NO";
										else current="YES";
									}else{
										current="NO";
									}
								}else if (element.indexOf("_mult")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									int cv=(int)MANAGER.parseFloat((String)current);
									if (args.length>0){
										int rv=(int)MANAGER.parseFloat((String)args[0]);
										current=""+(cv*rv);
									}
								}else if (element.indexOf("_div")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									int cv=(int)MANAGER.parseFloat((String)current);
									if (args.length>0){
										int rv=(int)MANAGER.parseFloat((String)args[0]);
										current=""+(cv/rv);
									}
								}else if (element.indexOf("_sum")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									Object args[]; 
									if ((args=splitAndResolveArgs(element, data)).length==1){
										int i1;
										float sum=0.00f;
										Object arr[]=(Object [])current;
										for (i1=0;i1<arr.length;i1++){
											Object obj=arr[i1];
											if (MANAGER.isKindOfClass(obj, "Hashtable")){
												sum=sum+MANAGER.parseFloat((String)((Hashtable)obj).get((String)args[0])); 	
											}else if (MANAGER.isKindOfClass(obj, "String")){
												sum=sum+MANAGER.parseFloat((String)obj);
											}
										}
										current=""+sum; 
									}
								}else if (element.indexOf("_fadd")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									double cv=Double.parseDouble((String)current);
									if (args.length>0){
										float rv=(float)(cv+Double.parseDouble((String)args[0]));
										current=""+rv;
									}
								}else if (element.indexOf("_fmult")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									float cv=MANAGER.parseFloat((String)current);
									if (args.length>0){
										float rv=(float)(cv*MANAGER.parseFloat((String)args[0]));
										current=""+rv;
									}
								}else if (element.indexOf("_fdiv")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									float cv=MANAGER.parseFloat((String)current);
									if (args.length>0){
										float rv=(float)(cv/MANAGER.parseFloat((String)args[0]));
										current=""+rv;
									}
								}else if (element.indexOf("_floor")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									float cv=MANAGER.parseFloat((String)current);
									current=""+(int)Math.floor((double)cv);
								}else if (element.indexOf("_round")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									float cv=MANAGER.parseFloat((String)current);
									current=""+(int)Math.round((double)cv);
								}else if (element.indexOf("_ceil")==0 && MANAGER.isKindOfClass(current,"String")){
									Object args[]=splitAndResolveArgs(element, data);
									float cv=MANAGER.parseFloat((String)current);
									current=""+(int)Math.ceil((double)cv);
								}else if (element.indexOf("_addEntries")==0 && MANAGER.isKindOfClass(current,"Hashtable")){
									Object args[]=splitAndResolveArgs(element, data); 
									JSONObject json=new JSONObject((String)args[0]);
									Hashtable nv=MANAGER.parseJSON(json);
									((Hashtable)current).putAll(nv);
								}else if (element.indexOf("_doAction")==0 && MANAGER.isKindOfClass(current,"PROTO")){
									Object args[]=splitAndResolveArgs(element, data); 
									JSONObject json=new JSONObject((String)args[0]);
									Hashtable action=MANAGER.parseJSON(json);
									((PROTO)current).doAction(((PROTO)current).act, action);
								}else if (element.indexOf("_addKeyValue")==0 && MANAGER.isKindOfClass(current,"Hashtable")){
									Object args[]=splitAndResolveArgs(element, data); 
									((Hashtable)current).put((String)args[0], args[1]);
								}else if (element.indexOf("_makeDictArray")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									int i1,len=((Object [])current).length;
									Vector v=new Vector();
									Hashtable pat=parseJsonArgs(element); 
									for (i1=0;i1<len;i1++){
										Hashtable nData=new Hashtable(pat);
										nData.put("value", ((Object [])current)[i1]);
										v.add(nData); 
									}
									current=v.toArray();									
								}else if (element.indexOf("_selected")==0 && MANAGER.isKindOfClass(current,"Ljava")){
									int i1;
									Hashtable rData=null,data1;
									String rSelected;
									for (i1=0;i1<((Object [])current).length;i1++){
										data1=(Hashtable)((Object [])current)[i1];
										if ((rSelected=(String)data1.get("rowSelected"))!=null && rSelected.equals("YES"))
											rData=data1;
									}
									if (rData==null) current=null;
									else current=rData;									
								}else if (element.equals("system") && i==0){
									i++;
									String subElement=elements[i];
									current=null;
									if (subElement.equals("currentTime")){
										current=""+(System.currentTimeMillis()/1000f);
									}else if (subElement.indexOf("removeDir(")>=0){
										Object args[]=splitAndResolveArgs(subElement, data);
										DELEGATE appDel=MANAGER.getAppDel();
										appDel.removeDir((String)args[0]);
									}
								}else if (element.equals("global")){
									current=MANAGER.gData;
								}else if (element.equals("local")){
									if (MANAGER.isKindOfClass(current,"PROTO")){
										if (((PROTO)current).lData==null) ((PROTO)current).lData=new Hashtable();
										current=((PROTO)current).lData;
									}else current=lData;
								}else if (element.equals("this")){
									current=lData;
								}else if (element.equals("map")){
									current=MANAGER.map;
								}else if (element.equals("extra") && MANAGER.isKindOfClass(current,"PROTO")){
									current=((PROTO)current).extraData;
								}else if (MANAGER.isKindOfClass(current,"Ljava") && MANAGER.isRange(element)){
									int ridx;
									Hashtable rData;
									if ( (ridx=Integer.parseInt(element.substring(1)))>0 && (rData=(Hashtable)((Object [])current)[ridx-1])!=null){
										current=rData.get(element.substring(0,1));  
									}
								}
								else if (oData!=null){
									if ((current=oData.get(element))==null) return current; 
									else {  
										if (MANAGER.isKindOfClass(current, "XFORM")) {  
											
										}
									}
								}else {
									fstate="05";
									Object previous=current;
									if (MANAGER.isKindOfClass(current,"Hashtable")){
										if (element.equals("*")) ;
										else if ((fstate="06") !=null && nextElement!=null && (nextElement.startsWith("+=(") || nextElement.startsWith("-=(") || nextElement.startsWith("*=(") || nextElement.startsWith("/=("))){
											Object cValue[]=splitAndResolveArgs(nextElement, data);
											String prevVal=((String)((Hashtable)current).get(element));
											float prev=0;
											if (prevVal==null) prev=0;
											else prev=Float.parseFloat(prevVal);
											if (nextElement.startsWith("+=(")){
												if (((String)cValue[0]).indexOf(".")>0)  prev=prev+Float.parseFloat((String)cValue[0]);
												else prev=prev+Integer.parseInt((String)cValue[0]);
											}else if (nextElement.startsWith("-=(")){
												if (((String)cValue[0]).indexOf(".")>0)  prev=prev-Float.parseFloat((String)cValue[0]);
												else prev=prev-Integer.parseInt((String)cValue[0]);
											}else if (nextElement.startsWith("*=(")){
												if (((String)cValue[0]).indexOf(".")>0)  prev=prev*Float.parseFloat((String)cValue[0]);
												else prev=prev*Integer.parseInt((String)cValue[0]);
											}else if (nextElement.startsWith("/=(")){
												if (((String)cValue[0]).indexOf(".")>0)  prev=prev/Float.parseFloat((String)cValue[0]);
												else prev=prev/Integer.parseInt((String)cValue[0]);									
											}
											if (prev==Math.floor(prev))
												((Hashtable)current).put(element, ""+((int)prev));
											else ((Hashtable)current).put(element, ""+prev);
											current=((String)((Hashtable)current).get(element));  
											i++;										 	
										}else if (nextElement!=null && nextElement.startsWith("=(") ){
											Object cValue[]=splitAndResolveArgs(nextElement, data);
											((Hashtable)current).put(element, cValue[0]);
											current=((Hashtable)current).get(element); 
											i++;										
										}else{
											if (((Hashtable)current).get(element)!=null)	current=((Hashtable)current).get(element);
											else current=null;
											if (current==null && (isDataAdapter || holder.indexOf("_addKeyValue")>=0 || holder.indexOf("/=(")>=0 || holder.indexOf("*=(")>=0 || holder.indexOf("-=(")>=0 || holder.indexOf("+=(")>=0 || holder.indexOf("=(")>= 0)){
												if (MANAGER.isKindOfClass(previous,"Hashtable")){
													current=new Hashtable();
													((Hashtable)previous).put(element, current);
												}
											}
										}
									}else if (MANAGER.isKindOfClass(previous,"XLIST")){
										if (isDataAdapter) return current;
										Object args[]=new Object[elements.length-i];
										System.arraycopy(elements, i, args, 0, elements.length-i);
										current=((XLIST)current).getRecordValue(args);											
									}else if (MANAGER.isKindOfClass(previous,"Ljava")){
										current=null;
										String rName;
										Hashtable rData;
										Object data1[]=(Object [])previous;
										for (int i1=0;i1<data1.length;i1++)
										{
											rData=(Hashtable)data1[i1];
											if ((rName=(String)rData.get("_recordName"))!=null && rName.equals(element))
											{
												current=rData;
											}
										}
									}
								}
							}
							if (current==null){
								if (nextElement!=null && nextElement.equals("_notEmpty")){
									current="NO";
									i++;
								}else if (nextElement!=null && nextElement.equals("_isEmpty")){
										current="YES";
										i++;
								}
							}else{
								if (isDataAdapter
										&& MANAGER.isKindOfClass(current,"Hashtable")
										&& (i+2)==elements.length) return current; 
							}
						}
					}else {
						if (data!=null && data.get(elements[0])!=null){
							current=data.get(elements[0]);
						}else if (data!=null && (variables.get(elements[0]))!=null){
							current=variables.get(elements[0]);
						}
						else current=getTargetObject("self."+holder, data, isDataAdapter);
					}
		}catch(Exception eu){
			MANAGER.log("gettargetObject :"+fstate+":"+holder+":"+prevEl+":"+prevObj+":"+eu.toString());
			throw eu;			
		}
		return current;
	}
}
