/*
 * Runs the conditions project under Robolectric and checks how its conditions decide things. Each
 * test starts conditions.plist through the inherited start. It then checks which views are
 * visible, calls the top page's condition evaluators directly on hand-built tables, or clicks
 * buttons and reads what the chosen branch wrote. Buttons are found as "b_" plus a name, and each
 * branch's result is read from the view "out".
 */
package fentero.ANDROID;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentero.Launch;

/**
 * J14: view conditions, condition and switch actions on projects/conditions/home.plist.
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionsTest extends Launch {

	/**
	 * Clicks the button, lets queued work run, then reads "out". Without the idle, the branch's
	 * actions might not have run yet, and the text would still be the old one.
	 */
	private String clickAndRead(String button) {
		find("b_" + button).performClick();
		idle();
		return text("out");
	}

	/**
	 * Builds the table that evaluateCondition reads: the first operand, the operator name and the
	 * second operand, under arg1, arg2 and arg3. Hashtable rejects null values, so none of the
	 * three may be null.
	 */
	private static Hashtable condition(Object arg1, String arg2, Object arg3) {
		Hashtable c = new Hashtable();
		c.put("arg1", arg1);
		c.put("arg2", arg2);
		c.put("arg3", arg3);
		return c;
	}

	@Test
	public void pageShowsComponentsByConditionAndRunsTheChosenBranch() {
		start("conditions.plist");
		assertEquals(View.VISIBLE, find("gold").getVisibility());
		assertEquals(View.INVISIBLE, find("notgold").getVisibility());
		assertEquals("small", clickAndRead("check"));
		assertEquals("is gold", clickAndRead("pick"));
	}

	@Test
	public void viewConditionsAreAllOfTheirCommaSeparatedTests() {
		start("conditions.plist");
		PROTO page = top();
		assertEquals(View.INVISIBLE, find("both").getVisibility());
		Hashtable record = new Hashtable();
		record.put("kind", "gold");
		record.put("n", "4");
		// The double comma leaves an empty test between the other two, yet the result is still
		// "YES". So an empty test does not fail the set. The second call fails only on its "!="
		// test.
		assertEquals("YES", page.evaluateViewConditions("{@kind}=gold,,{@n}=4", record));
		assertEquals("NO", page.evaluateViewConditions("{@kind}=gold,{@n}!=4", record));
		assertTrue(page.testViewCondition("=gold", record));
		assertTrue(page.testViewCondition("gold", record));
		assertFalse(page.testViewCondition("{@kind} != gold", record));
	}

	@Test
	public void conditionOperatorsCompareTheArgumentsAsText() {
		start("conditions.plist");
		PROTO page = top();
		// The comparison is done as text, so "10" comes before "9": its first character '1' is
		// below '9'. As numbers this would be false.
		assertTrue(page.evaluateCondition(condition("10", "lt", "9")));
		assertFalse(page.evaluateCondition(condition("b", "leq", "a")));
		assertTrue(page.evaluateCondition(condition("b", "geq", "b")));
		assertFalse(page.evaluateCondition(condition("a", "gt", "b")));
		assertTrue(page.evaluateCondition(condition("a", "equal", "a")));
		assertTrue(page.evaluateCondition(condition("a", "notequal", "b")));
		assertFalse(page.evaluateCondition(condition("abcde", "strlen", "5")));
		assertTrue(page.evaluateCondition(condition("", "isEmpty", "")));
		// anything else is the app delegate's, which answers no
		assertFalse(page.evaluateCondition(condition(new Integer(1), "equal", new Integer(1))));
		assertEquals("no", clickAndRead("unknown"));
	}

	@Test
	public void switchFallsBackToDefaultAndBranchesSeeTheActionsParameters() {
		start("conditions.plist");
		// "other" matches no case, so the switch runs its default branch.
		assertEquals("other", clickAndRead("other"));
		assertEquals("short abc", clickAndRead("call"));
	}
}
