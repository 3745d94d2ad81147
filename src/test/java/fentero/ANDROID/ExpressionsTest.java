/*
 * Drives the expression engine of a page opened from expressions.plist, both by clicking its
 * buttons and by calling replaceVariables and getTargetObject directly. Each test opens a fresh
 * page and resolves templates ({@...}), bare @paths, filters after colons and dotted token chains.
 * Results are checked against values the plist and its record supply, such as name Ann and n 7.
 * Tokens that act on controls are checked through the views they change, found by id with find and
 * read with text. Every read and write goes through the one page object held in page, so a test's
 * later lines see the state its earlier lines left.
 */
package fentero.ANDROID;

import static org.junit.Assert.*;

import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fentero.Launch;

/**
 * J12 and J13: variables, templates and expression tokens on projects/expressions/home.plist,
 * whose record comes from its dataProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class ExpressionsTest extends Launch {

	/**
	 * Set by open and used by the helpers and assertions of one test; each test calls open first,
	 * so no page is carried from one test to the next.
	 */
	private PROTO page;

	private void open() {
		// start loads the plist, and top then returns the page it built, now on top of the stack.
		start("expressions.plist");
		page = top();
	}


	private void click(String button) {
		// Each button's id is its action name with a b_ prefix; idle runs the work the click
		// queued, so the next assertions see its effects.
		find("b_" + button).performClick();
		idle();
	}

	/** a template or @path, resolved the way the page resolves action values */
	private Object v(String expression) {
		// The result is whatever the expression resolves to: text for a template, but a table or
		// an array for a bare @path, so callers cast as needed.
		return page.replaceVariables(null, expression, true);
	}

	@Test
	public void pageActionsSubstituteVariablesFromEveryScope() {
		open();
		// The title and out already hold the record's name when the page opens, before any action
		// runs.
		assertEquals("Hi Ann", page.title);
		assertEquals("Ann", text("out"));
		click("vars");
		assertEquals("Ann of Oslo, Demo, 2", text("out"));
		assertEquals("Ann", text("field"));
		assertEquals("ANN", page.lData.get("seen"));
		// The action's arithmetic leaves n as the string 8, not a number.
		assertEquals("8", page.variables.get("n"));
		assertEquals("case ann", text("out2"));

		click("save");
		assertEquals("Ann two", text("out2"));
		// save writes to several scopes in one action: the record's items, the page variable kept
		// and the localdb table keptdb, each read back here.
		assertEquals("Ann", v("{@record.items.first.by}"));
		assertEquals("Ann", ((Hashtable) page.variables.get("kept")).get("p"));
		assertEquals("two", v("{@localdb.keptdb.q}"));

		// an import whose plist is missing leaves its key out, and the action still runs
		click("missing");
		assertEquals("ran", text("out2"));
		// the chosen case's keys win over its siblings'
		click("case");
		assertEquals("chosen", text("b_case"));
	}

	@Test
	public void pageActionsRunTokensOnControlsAndValues() {
		open();
		click("flow");
		assertEquals("big", text("out"));
		click("widget");
		assertEquals("20", text("field"));
		click("view");
		assertEquals(View.INVISIBLE, find("out").getVisibility());
	}

	@Test
	public void substitutionKeepsUnknownKeysNestsAndAppliesFilters() {
		open();
		// An unknown key in a template is left as written, while the known keys around it are
		// replaced.
		assertEquals("a Ann {@nobody} b", v("a {@name} {@nobody} b"));
		page.setVariable("key", "name");
		// The inner template resolves first: {@key} gives name, and {@name} then gives Ann.
		assertEquals("Ann!", v("{@{@key}}!"));
		// A bare @path yields the value itself, here the array, rather than its text; an unknown
		// bare path comes back unchanged.
		assertTrue(v("@items") instanceof Object[]);
		assertEquals("@nobody", v("@nobody"));
		// Filters on a bare path select from the array: index is zero-based, so index=1 is the
		// second item, and k=b keeps the matching items, still as an array.
		assertEquals("2", ((Hashtable) v("@items:index=1")).get("v"));
		assertEquals(1, ((Object[]) v("@items:k=b")).length);
		// Filters apply left to right on n, which is 7: (7 + 3) * 2 gives 20, and the real divisor
		// on the next line gives 3.5.
		assertEquals("20", v("{@n:+=3:*=2}"));
		assertEquals("3.5", v("{@n:/=2.0}"));
		// A ? filter tests the value and yields the first branch after | when the test holds and
		// the second when it fails; with no branches, or no second branch on a failed test, it
		// yields NO.
		assertEquals("big", v("{@n:?>5|big|small}"));
		assertEquals("NO", v("{@n:?<3}"));
		assertEquals("NO", v("{@n:?<5|small}"));
		assertEquals("yes", v("{@name:?Ann|yes|no}"));
		// default supplies the text for a key that is unknown.
		assertEquals("none", v("{@nobody:default=none}"));
		assertEquals("QW5u", v("{@name:format=base64}"));
		// hint holds n is {#n}, and applyVar resolves the {#n} inside it against the variables,
		// giving n is 7.
		assertEquals("n is 7", v("{@hint:applyVar}"));
	}

	@Test
	public void flowTokensRunOnlyTheChosenBranch() throws Exception {
		open();
		// Conditions are YES, NO or a template that yields one of them; the else_if here tests 7 <
		// 9, so only the B branch sets out.
		page.getTargetObject("@if(NO).self.out._setText(A).else_if({@record.n._less(9)}).self.out._setText(B).else.self.out._setText(C).end_if", null);
		assertEquals("B", text("out"));
		// 7 < 5 is false, so only the else branch runs.
		page.getTargetObject("@if({@record.n._less(5)}).self.out._setText(L).else.self.out._setText(G).end_if", null);
		assertEquals("G", text("out"));
		// an if inside a skipped branch stays skipped; after end_if the path goes on
		page.getTargetObject("@self.out._setText(A).if(NO).if(YES).self.out._setText(X).end_if.end_if", null);
		assertEquals("A", text("out"));
		page.getTargetObject("@if(YES).self.out._setText(I).end_if.self.out2._setText(after)", null);
		assertEquals("after", text("out2"));
		// The inner if in the else branch is closed by its own end_if, so the last end_if closes
		// the outer if and the E step runs as part of the else.
		page.getTargetObject("@if(NO).else.if(NO).end_if.self.out._setText(E).end_if", null);
		assertEquals("E", text("out"));
	}

	@Test
	public void viewTokensMoveHideAndFindComponentsInTheirLayouts() throws Exception {
		open();
		// an image that fails to download, then images set over one that never loaded
		page.getTargetObject("self.pic._setURL(http://localhost:1/none.png)", null);
		idle();
		page.getTargetObject("self.pic._setImage(none.png)", null);
		page.getTargetObject("self.pic._setImage(none.png)", null);
		// The failed download and both setImage calls leave pic with one child, so each image
		// replaces the previous one rather than stacking on it.
		assertEquals(1, ((ViewGroup) find("pic")).getChildCount());
		page.getTargetObject("self.out._move(10,30,100,20,0)", null);
		// Geometry reads back as float text in the same units that were passed to _move, 10 and
		// 100.
		assertEquals("10.0", v("@self.out.left"));
		assertEquals("100.0", v("@self.out.width"));
		page.getTargetObject("self.out2._setVisible(NO)", null);
		assertEquals(View.INVISIBLE, find("out2").getVisibility());
		page.getTargetObject("self.out2._show", null);
		assertEquals(View.VISIBLE, find("out2").getVisibility());
		page.getTargetObject("self.out._setbgcolor(255,0,0,255)", null);
		// _setbgcolor takes red, green, blue and alpha from 0 to 255, unlike MANAGER.getColor,
		// whose parts run from 0 to 1.
		assertEquals(0xffff0000, ((android.graphics.drawable.ColorDrawable) find("out").getBackground()).getColor());
		assertEquals("in", v("{@self.box.inner._getText}"));
		// parent moves up one container per step; two steps from inner reach the layout that holds
		// out.
		assertEquals("Ann", v("{@self.inner.parent.parent.out._getText}"));
		page.getTargetObject("self._remove(box)", null);
		// _remove takes the component's views out of the layout and its entry out of page.objects.
		assertNull(find("inner"));
		assertNull(page.objects.get("box"));
	}

	@Test
	public void componentsBuiltAgainInTheirLayoutTakeTheirNewDefinition() throws Exception {
		open();
		// Rebuilt components are placed in the layout that out already sits in, so they return to
		// where they were.
		ViewGroup layout = (ViewGroup) find("out").getParent();
		Hashtable components = (Hashtable) page.plist.get("components");
		Hashtable defs = new Hashtable();
		// out and clock get copies of their definitions, so adding bold leaves the page's own
		// plist unchanged; checks and radio reuse their tables as they are.
		defs.put("out", new Hashtable((Hashtable) components.get("out")));
		defs.put("clock", new Hashtable((Hashtable) components.get("clock")));
		defs.put("checks", components.get("checks"));
		defs.put("radio", components.get("radio"));
		((Hashtable) defs.get("out")).put("bold", "YES");
		((Hashtable) defs.get("clock")).put("bold", "YES");
		page.buildComponents(false, delegate, (XAbsLayout) layout, defs, null, null, null, -1, null);
		// Building with bold YES sets the fake-bold paint flag.
		assertTrue((((TextView) find("clock")).getPaintFlags() & Paint.FAKE_BOLD_TEXT_FLAG) != 0);
		((Hashtable) defs.get("out")).remove("bold");
		((Hashtable) defs.get("clock")).remove("bold");
		page.buildComponents(false, delegate, (XAbsLayout) layout, defs, null, null, null, -1, null);
		// Building again without bold clears the flag, so a rebuilt component keeps nothing from
		// its previous definition.
		assertEquals(0, ((TextView) find("out")).getPaintFlags() & Paint.FAKE_BOLD_TEXT_FLAG);
		assertEquals(0, ((TextView) find("clock")).getPaintFlags() & Paint.FAKE_BOLD_TEXT_FLAG);
		// After two builds, checks and radio still have two children each, not twice as many.
		assertEquals(2, ((ViewGroup) find("checks")).getChildCount());
		assertEquals(2, ((ViewGroup) find("radio")).getChildCount());

		// an image table without caps is loaded as it is
		Hashtable image = new Hashtable();
		image.put("path", "marker_red.png");
		Hashtable button = new Hashtable();
		button.put("type", "button");
		// pos gives x, y, width and height in virtual screen units.
		button.put("pos", "200,260,60,20");
		button.put("backgroundimage", image);
		defs = new Hashtable();
		defs.put("plain", button);
		page.buildComponents(true, delegate, (XAbsLayout) layout, defs, null, null, null, -1, null);
		assertFalse(find("plain").getBackground() instanceof XBitmapDrawable);
	}

	@Test
	public void widgetTokensSetAndReadControls() throws Exception {
		open();
		page.getTargetObject("self.field._setText(typed)", null);
		// _getValue on a text field reads back what _setText put there.
		assertEquals("typed", v("{@self.field._getValue}"));
		page.getTargetObject("self.field._disable", null);
		assertFalse(find("field").isEnabled());
		page.getTargetObject("self.b_view._disable", null);
		assertFalse(find("b_view").isEnabled());
		page.getTargetObject("self.slider._setValue(4)", null);
		// A slider's value reads back as float text.
		assertEquals("4.0", v("{@self.slider._getValue}"));
		page.getTargetObject("self.b_view._setState(pressed)", null);
		assertEquals("pressed", v("@self.b_view.state"));
		page.getTargetObject("self._setTitle(Renamed)", null);
		assertEquals("Renamed", page.title);
		// The stopwatch is started with mm:ss and 1000, then _addTime adds 5000 ms before it
		// stops, so the time read in ms is at least 5000 and, since the test takes far less than a
		// minute, under 60000.
		page.getTargetObject("self.clock._startStopWatch(mm:ss,1000)", null);
		page.getTargetObject("self.clock._addTime(5000)", null);
		page.getTargetObject("self.clock._stopStopWatch", null);
		long elapsed = Long.parseLong((String) v("@self.clock._getTime(ms)"));
		assertTrue(elapsed >= 5000 && elapsed < 60000);
	}

	@Test
	public void arrayTokensSelectBuildAndSummarise() {
		open();
		// items holds two tables, k a with v 1 and k b with v 2; _items takes a zero-based index
		// or a key=value match.
		assertEquals("b", v("{@record.items._items(1).k}"));
		assertEquals("2", v("{@record.items._items(k=b).v}"));
		assertEquals("1", v("{@record.items.first.v}"));
		assertEquals("4", v("{@record.grid.B2}"));
		assertEquals("b", v("{@record.items._lastItem.k}"));
		// _sum adds the v of every item, 1 + 2, and gives the float 3.0.
		assertEquals("3.0", v("{@record.items._sum(v)}"));
		// _subarray(1,5) on two items keeps only the item at index 1, even though the end lies
		// past the last item.
		assertEquals("1", v("{@record.items._subarray(1,5)._length}"));
		assertEquals("1", v("@record.items._matches(k=a)._length"));
		// _addItem returns the grown array: two words plus z gives a length of 3.
		assertEquals("3", v("{@record.words._addItem(z)._length}"));
		// _append and _insert take a JSON table; _insert(1, ...) places it at index 1, ahead of
		// the item that was there.
		assertEquals("c", v("@record.items._append({\"k\":\"c\"})._items(2).k"));
		assertEquals("z", v("@record.items._insert(1,{\"k\":\"z\"})._items(1).k"));
		// _makeDictArray turns each word into a table whose value key holds the word, and the
		// given JSON entries are added.
		assertEquals("y", v("@record.words._makeDictArray({\"t\":\"1\"})._items(1).value"));
		// _json gives a JSON array of the items; the regex checks the item order and the k values,
		// but not the order of keys within each table.
		assertTrue(((String) v("@record.items._json")).matches("\\[\\{.*\"k\":\"a\".*\\},\\{.*\"k\":\"b\".*\\}\\]"));
	}

	@Test
	public void stringTokensCutSearchAndEncode() {
		open();
		// Values set with setVariable are read back through the record scope.
		page.setVariable("phone", "12345678");
		page.setVariable("macro", "{#lp}a{#comma}b{#rp}");
		// The mask fills each # with the next digit, so 12345678 through ####-#### gives
		// 1234-5678.
		assertEquals("1234-5678", v("@record.phone._setMask(####-####,-)"));
		assertEquals("3", v("{@record.name._strlen}"));
		assertEquals("An", v("{@record.name._left(2)}"));
		// _substr(1,3) takes index 1 up to index 3, exclusive, of Ann.
		assertEquals("nn", v("{@record.name._substr(1,3)}"));
		assertEquals("Annie", v("{@record.name._append(ie)}"));
		// _replacestr replaces every n, not only the first.
		assertEquals("Amm", v("{@record.name._replacestr(n,m)}"));
		assertEquals("2", v("{@record.name._lastindexof(n)}"));
		assertEquals("YES", v("{@record.name._contains(nn)}"));
		// With two more arguments, _startsWith returns the first when the test holds and the
		// second when it fails.
		assertEquals("yes", v("{@record.name._startsWith(A,yes,no)}"));
		assertEquals("NO", v("{@record.name._isEmpty}"));
		assertEquals("2", v("{@record.json._parseJson._items(1).a}"));
		// hint is n is {#n}: splitting on a blank gives three parts, and _removeBlank and
		// _replaceBlank drop the blanks or write them as %20.
		assertEquals("3", v("{@record.hint._split( )._length}"));
		assertEquals("nis{#n}", v("{@record.hint._removeBlank}"));
		assertEquals("n%20is%20{#n}", v("{@record.hint._replaceBlank}"));
		// _replacemacro turns {#lp}, {#comma} and {#rp} into their characters, so the macro gives
		// (a,b).
		assertEquals("(a,b)", v("@record.macro._replacemacro"));
		assertEquals("Ann", v("{@record.name._base64encode._base64decode}"));
	}

	@Test
	public void mathAndLogicTokensCompute() {
		open();
		// n is 7: _add gives 12, _div divides as integers to give 3, while _fmult and _fdiv keep
		// the fraction.
		assertEquals("12", v("{@record.n._add(5)}"));
		assertEquals("3", v("{@record.n._div(2)}"));
		assertEquals("10.5", v("{@record.n._fmult(1.5)}"));
		// 7 / 2 is 3.5, which _round takes to 4 and _floor takes to 3.
		assertEquals("4", v("{@record.n._fdiv(2)._round}"));
		assertEquals("3", v("{@record.n._fdiv(2)._floor}"));
		assertEquals("YES", v("{@record.n._leq(7)}"));
		// _great(8,hi,lo) yields lo because 7 is not greater than 8.
		assertEquals("lo", v("{@record.n._great(8,hi,lo)}"));
		// Logic tokens chain on YES and NO: 7 < 9 is YES and _not makes it NO; _and with NO stays
		// NO; 7 < 1 is NO, but _or with YES gives YES.
		assertEquals("NO", v("{@record.n._less(9)._not}"));
		assertEquals("NO", v("{@record.n._less(9)._and(NO)}"));
		assertEquals("YES", v("{@record.n._less(1)._or(YES)}"));
	}

	@Test
	public void assignmentAndTableTokensChangeTheirScope() throws Exception {
		open();
		// Each assignment returns the new value: x becomes 5, then 5 + 2 gives 7, then 7 / 2.0
		// gives 3.5.
		assertEquals("5", v("@record.x.=(5)"));
		assertEquals("7", v("@record.x.+=(2)"));
		assertEquals("3.5", v("@record.x./=(2.0)"));
		// local writes into page.lData, and global writes into MANAGER.gData.
		v("@local.t.=(hey)");
		assertEquals("hey", page.lData.get("t"));
		v("@global.g.=(gg)");
		assertEquals("gg", MANAGER.gData.get("g"));
		// Both tokens write into page.variables, the same table the record scope reads.
		v("@record._addKeyValue(z,9)");
		v("@record._addEntries({\"q\":\"w\"})");
		assertEquals("9", page.variables.get("z"));
		assertEquals("w", page.variables.get("q"));
	}

	@Test
	public void localdbKeepsValuesInTheDataHolder() {
		open();
		// A localdb assignment returns the value, and a later read finds it.
		assertEquals("v1", v("@localdb.k1.=(v1)"));
		assertEquals("v1", v("{@localdb.k1}"));
		// _initialize sets a key only when it has no value yet, so i2 leaves i1 in place.
		assertEquals("i1", v("@localdb.k2._initialize(i1)"));
		assertEquals("i1", v("@localdb.k2._initialize(i2)"));
		// A path deeper than one key creates the tables along the way, and setting a.y leaves a.x
		// in place.
		v("@localdb.k3.sub.=(s1)");
		assertEquals("s1", v("{@localdb.k3.sub}"));
		v("@localdb.k5.a.x.=(1)");
		v("@localdb.k5.a.y.=(2)");
		assertEquals("1", v("{@localdb.k5.a.x}"));
		// With one argument, _saveToDB stores the whole record under that key; on a single value,
		// the second argument names the key it is stored under inside the first.
		v("@record._saveToDB(rec)");
		assertEquals("Ann", v("{@localdb.rec.name}"));
		v("@record.name._saveToDB(k4,who)");
		assertEquals("Ann", v("{@localdb.k4.who}"));
	}

	@Test
	public void systemAndAdapterTokensReachTheRuntime() throws Exception {
		open();
		// import reads the plist at the given path, and its parameter table supplies q.
		assertEquals("two", v("@system.import(src/test/resources/projects/expressions/params.plist).parameter.q"));
		long now = System.currentTimeMillis() / 1000;
		// currentTime is in seconds, so it is compared with the clock's milliseconds divided by
		// 1000, allowing 5 seconds of difference.
		assertTrue(Math.abs(Long.parseLong((String) v("@system.currentTime")) - now) < 5);
		v("@system._setProgressTitle(Wait)");
		assertEquals("Wait", MANAGER.progressTitle);
		// call runs the action keep with p and q set, and that action writes x y into out2.
		page.getTargetObject("system.call(keep,p=x,q=y)", null);
		assertEquals("x y", text("out2"));
		page.getTargetObject("self._doAction({\"type\":\"event\",\"target\":\"self.out._setText(done)\"})", null);
		assertEquals("done", text("out"));
		// The SystemInfo adapter's today, formatted with yyyy, must equal the current year.
		assertEquals(new SimpleDateFormat("yyyy").format(new Date()), v("@local._loadAdapter(SystemInfo)._getData(today,yyyy)"));
	}
}
