/*
 * A CheckBox that stands for a YES/NO switch, showing onTitle when checked and offTitle when not.
 * initXSwitch reads the titles, the text colour and the starting state, and installs
 * CheckListener, which after each click runs the onaction or offaction table through PROTO.
 * sendEvent and the setters change the state from code without running those actions.
 */
package fentero.ANDROID;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import java.util.Hashtable;

public class XSwitch extends CheckBox implements XEventReceiver {

    PROTO protocol;
    String onTitle = "";
    String offTitle = "";
    /**
     * Added to actions under _thisCell when it is non-null.
     */
    Object thisCell;
    private String bindValue = "NO";

    public XSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XSwitch(Context context,Hashtable props,PROTO protocol, Object thiscell) {
        super(context);
        initXSwitch(context, props, protocol, thiscell);
    }

    public void initXSwitch(Context context,Hashtable props,PROTO protocol,
                            Object thiscell) {
        try {
            this.thisCell = thiscell;

            this.protocol = protocol;
            // The listener keeps the props table itself, so action tables are read from it at
            // click time.
            setOnClickListener(new CheckListener(context, props));
            onTitle = (String)props.get("onTitle");
            offTitle = (String)props.get("offTitle");
            if (onTitle == null) {
                onTitle = "";
            }
            if (offTitle == null) {
                offTitle = "";
            }

            // The starting state comes from the first of bind, field and value that is present;
            // only YES starts checked.
            bindValue = (String)props.get("bind");
            if (bindValue == null) {
                bindValue = (String)props.get("field");
            }
            if (bindValue == null) {
                bindValue = (String)props.get("value");
            }
            // -1 means no colour was given, which falls back to the fixed colour below.
            int c = MANAGER.getColor(props, "textcolor");
            if (c != -1) {
                setTextColor(c);
            } else {
                setTextColor(0xfe000000);
            }
            System.out.println("XSWitch:" + bindValue + ":" + onTitle + ":" +
                               offTitle);
            if (bindValue != null && bindValue.equals("YES")) {
                setText(onTitle);
                setChecked(true);
            } else {
                setText(offTitle);
                setChecked(false);
            }
        } catch (Exception e) {
            MANAGER.log("INIT SWITCh ERROR " + e.toString());
        }
    }

    /**
     * Same as setSwitchValue: YES checks the box and shows onTitle; anything else, null included,
     * unchecks it and shows offTitle.
     */
    public void setValue(String value) {
        if (value != null && value.equals("YES")) {
            setText(onTitle);
            setChecked(true);
        } else {
            setText(offTitle);
            setChecked(false);
        }
    }

    public void setSwitchValue(String value) {
        if (value != null && value.equals("YES")) {
            setText(onTitle);
            setChecked(true);
        } else {
            setText(offTitle);
            setChecked(false);
        }
    }

    /**
     * Reports the state in the same YES/NO form that initXSwitch and setValue accept.
     */
    public String getSwitchValue() {
        if (this.isChecked()) {
            return "YES";
        } else {
            return "NO";
        }
    }

    /**
     * setEnabled changes only whether the switch can be clicked, and only the value YES makes it
     * clickable; other commands are ignored and every call returns false.
     */
    public boolean sendEvent(Hashtable props) throws Exception {
        String command = (String)props.get("command");

        if (command.equals("setOn")) {
            setText(onTitle);
            setChecked(true);
        } else if (command.equals("setOff")) {
            setText(offTitle);
            setChecked(false);
        } else if (command.equals("setEnabled")) {
            String enab = (String)props.get("value");
            if (enab.equals("YES")) {
                setClickable(true);
            } else {
                setClickable(false);
            }

        }
        return false;
    }

    class CheckListener implements View.OnClickListener {
        private Context context;
        private Hashtable props;
        private XSwitch owner;

        public CheckListener(Context context, Hashtable props) {
            owner = XSwitch.this;
            this.props = props;
            this.context = context;
        }

        /**
         * The CheckBox has already toggled when this runs, so isChecked gives the new state.
         */
        public void onClick(View v) {
            try {
                Hashtable action = null;
                MANAGER.log("SWITCH CLICK ");
                if (owner.isChecked()) {
                    owner.setText(owner.onTitle);
                    action = (Hashtable)MANAGER.getProp(props, "onaction");
                    if (owner.thisCell != null && action != null) {
                        // Writes into the action table held in props, so the entry stays there for
                        // later clicks.
                        action.put("_thisCell", owner.thisCell);
                    }
                    System.out.println("switch onAction");
                } else {
                    owner.setText(owner.offTitle);
                    action = (Hashtable)MANAGER.getProp(props, "offaction");
                    if (owner.thisCell != null && action != null) {
                        action.put("_thisCell", owner.thisCell);
                    }
                    System.out.println("switch offction");
                }
                // When there is no table for the new state, the click only changes the text.
                if (action == null) {
                    return;
                }
                owner.protocol.doAction(context, action);
            } catch (Exception e) {
                // Failures are shown briefly on screen together with the props table and are not
                // rethrown.
                Toast.makeText(context,
                               e.toString() + ":" + props,
                               Toast.LENGTH_SHORT).show();
            }
        }
    }

}
