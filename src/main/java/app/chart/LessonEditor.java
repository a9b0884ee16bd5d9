/*
 * Builds a hidden panel of rows for editing one lesson script and turns the current screen state
 * back into script text. The constructor splits the script's lines into numbered chapter entries,
 * then fills the table with two chapter rows, four blend-timing rows, model checkboxes and
 * tag-visibility checkboxes, in the order applyTableVisibility indexes them. Checkbox clicks
 * change plot tags or model placement. Committing an edit rebuilds the current chapter from
 * section, view, model, value, visibility, ribbon and text state, stores it in its entry, and
 * writes the lesson, a numbered copy and a single-section file.
 */
package app.chart;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.jalvalio.Scene;
import elvario.android.gearView.SceneRenderer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LessonEditor
{
	public TableLayout table;
	HashMap<String,Scene> models = new HashMap();
	EditText textEdit, chapterEdit, valueBlendEdit, fadeBlendEdit, viewBlendEdit;
	Spinner functionSpinner;
	Plot plot;
	int columns = 2; float textSize = 15.0f;
	/**
	 * Chapter scripts keyed 0, 1, 2… in script order. saveLessonFile walks keys 0 to size−1, so
	 * the keys must stay consecutive.
	 */
	HashMap<Integer,ChapterEntry> entries = new HashMap(); 
	EditText lessonTextEdit; 
	TextView lessonTextView;
	/**
	 * Holds one chapter's begin…end script block and the text last edited for it. Either setter
	 * marks the entry modified, which applyEntryColor checks.
	 */
	public class ChapterEntry
	{
		boolean modified = false;
		String script = "", editedText = "";
		public ChapterEntry(String script)
		{
			this.script = script;
		}
		public void setEditedText(String editedText)
		{
			this.editedText = editedText;
			this.modified = true;
		}
		public void setScript(String script)
		{
			this.script = script;
			this.modified = true;	
		}

	}
	
	/**
	 * Places `columns` checkboxes per row, each row hidden until applyTableVisibility shows it,
	 * and adds a trailing partial row; five scenes with two columns give rows of 2, 2 and 1. Each
	 * scene's sceneName must be a key in models, since the initial checked state is read from
	 * there.
	 */
	public void addModelRows(Context cx, HashMap<String,Scene> scenes, int textColor)
	{
		TableRow tableRow = new TableRow(cx);
		tableRow.setVisibility(View.GONE);
		int column = 0;
		for (Map.Entry<String, Scene> set : scenes.entrySet()) 
		{
			String label = set.getValue().sceneName;
			tableRow.addView(createCheckBox(cx, "modell", label, label, textColor, models.get(label).isShowing()), column);
			if (++column >= columns){
				table.addView(tableRow);
				tableRow = new TableRow(cx);		tableRow.setVisibility(View.GONE);
				column = 0;
			}
		}
		if (column != 0) { table.addView(tableRow); }
	}
	/**
	 * Reads tagged lines by keys 0 to size−1. Each checkbox keeps the raw line as its value,
	 * starts checked from the plot's visibility of the expanded variable, and takes its label from
	 * LabelTable.
	 */
	public void addVisibilityRows(Context cx, ScriptEngine lesson, int textColor)
	{ 	// add tagged items:
		HashMap<Integer,String> rv = lesson.getVisualLines();
		TableRow tableRow = new TableRow(cx);
		tableRow.setVisibility(View.GONE);
		int column = 0;
		for (int i = 0; i < rv.size(); i++)
		{
			String line = rv.get(i);
			boolean value = plot.isTagVisible(lesson.expandVariable(line));
			CheckBox checkBox = createCheckBox(cx, "visibility", line, LabelTable.lookup(line), textColor, value);
			
			tableRow.addView(checkBox, column);
			
			if (++column >= columns)
			{
				table.addView(tableRow);
				tableRow = new TableRow(cx);		tableRow.setVisibility(View.GONE);
				column = 0;
			}
		}
		if (column != 0) { table.addView(tableRow); }
	}
	/**
	 * Empty hook for spinner selections; buildValuesCommand reads the timing spinner's choice
	 * directly.
	 */
	public void onSelectionChanged(int position, String data) {}
	public boolean isRecording() { return recording; }
	
	ValueTable[] ribbons; 

	int selectedColor = Color.BLUE, normalColor = Color.WHITE;
	SceneRenderer playback;
	/**
	 * Leaves edit mode without saving: the label turns the normal color, the text view shows again
	 * and the editor hides.
	 */
	public void clearEditing(TextView commandLabel)
	{
		editing = false;
		styleLabel(commandLabel, normalColor, View.VISIBLE, View.GONE);
	}
	void styleLabel(View view, int col, int labelVisibility, int editVisibility)
	{
		TextView tv = (TextView)view; 
		tv.setTextColor(col);
		lessonTextView.setVisibility(labelVisibility);
		lessonTextEdit.setVisibility(editVisibility);
	}
	/**
	 * flags[0] controls the model and visibility rows (children from index 6 on), and flags[1]
	 * controls the six chapter and blend rows at indices 0–5. These indices hold only when
	 * refreshViews built the table in its fixed order.
	 */
	void applyTableVisibility(TextView label, boolean[] flags, int color)
	{ 
		label.setTextColor(color);
		int modelRowsVisibility = flags[0] ? View.VISIBLE : View.GONE;
		int fieldRowsVisibility = flags[1] ? View.VISIBLE : View.GONE;
		
		table.getChildAt(0).setVisibility(fieldRowsVisibility);
		table.getChildAt(1).setVisibility(fieldRowsVisibility);
		table.getChildAt(2).setVisibility(fieldRowsVisibility);
		table.getChildAt(3).setVisibility(fieldRowsVisibility);
		table.getChildAt(4).setVisibility(fieldRowsVisibility);		
		table.getChildAt(5).setVisibility(fieldRowsVisibility);
		for (int i = 6; i < table.getChildCount(); i++) { table.getChildAt(i).setVisibility(modelRowsVisibility); }
	}
	
	boolean recording = false, editing = false;
	/**
	 * Suffix for numbered lesson copies, cycling 0 to 10.
	 */
	int chapterFileIndex = 0;
	ViewCycler displayModes = new ViewCycler(new String[] {"no", "views", "labels"});
	/** 
	 * script-building triggering functions 
	 */
	public CheckBox createCheckBox(Context cx, String field, String value, String label, int labelColor, boolean selected)
	{
		// The tag array {field, value, label} travels with the checkbox. On click, its field
		// selects the action in applyVisibilityToggle and its value names the tag or model.
		CheckBox checkBox = new CheckBox(cx); checkBox.setText(label);
		checkBox.setTag(new String[] {field, value, label});
		checkBox.setTextColor(labelColor);
		checkBox.setChecked(selected);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox checkBox	= (CheckBox)v;      
				boolean checked		= checkBox.isChecked();
				applyVisibilityToggle((String[])checkBox.getTag(), checked);
		    }
		  });
		return checkBox;
	}
	/**
	 * Forwards each selection's position and text to onSelectionChanged, or -1 and "noSelection"
	 * when nothing is selected.
	 */
	public Spinner createSpinner(Context cx, String[] items)
	{
		Spinner spinner = new Spinner(context);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> view, View v, int position, long id) {
				LessonEditor.this.onSelectionChanged(position, view.getSelectedItem().toString()); }
			@Override
			public void onNothingSelected(AdapterView<?> view) {
				LessonEditor.this.onSelectionChanged(-1, "noSelection");
			} });
		List<String> spinnerArray =  new ArrayList<String>();
		for (int i = 0; i < items.length; i++) { spinnerArray.add(items[i]); }
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, spinnerArray);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
		return spinner;
	}
	Context context;
	File dir;
	String[] names;
	ScriptEngine lesson;
	/**
	 * textNames needs at least two entries, which applyFieldText reads as chapter name and text.
	 */
	public LessonEditor(Context context, String[] textNames, ValueTable[] ribbons, SceneRenderer sceneRenderer, ScriptEngine scriptEngine, ChartView[] views, Plot plot, HashMap<String, Scene> models, File dir, TextView lessonTextView, EditText lessonTextEdit)
	{
		this.ribbons = ribbons; this.playback = sceneRenderer; this.names = MathUtils.cloneStrings(textNames);
		lesson = scriptEngine; this.context = context;
		this.plot = plot; this.models = models; this.dir = dir; 
		this.lessonTextEdit = lessonTextEdit; this.lessonTextView = lessonTextView;
		
		// prep command-window:
		lessonTextEdit.setTextColor(Color.LTGRAY);
		lessonTextEdit.setTextSize(16);
		table = new TableLayout(context); table.setGravity(Gravity.LEFT);

		// parseChapters may already write the lesson file, so dir must be set before it.
		// refreshViews needs table, lessonTextView and lessonTextEdit.
		parseChapters();
		refreshViews();
	}
	
	/**
	 * Appends four hidden rows: the function spinner and three blend-time fields preset to script
	 * placeholders such as %valueBlendTime%. Called after addChapterFields, these rows land at
	 * table indices 2–5.
	 */
	public void addBlendFields(Context cx, float textSize)
	{
		blendFieldsAdded = true;
		valueBlendEdit = new EditText(cx); 
		functionSpinner = createSpinner(cx, new String[] {"F0", "F1", "F2"});
		viewBlendEdit = new EditText(cx);
		fadeBlendEdit = new EditText(cx);
		
		valueBlendEdit.setText("%valueBlendTime%"); viewBlendEdit.setText("%viewBlendTime%");
		fadeBlendEdit.setText("%fadeBlendTime%");
		
		valueBlendEdit.setTextSize(textSize); viewBlendEdit.setTextSize(textSize); fadeBlendEdit.setTextSize(textSize);
		
		TextView timingLabels[] = {new TextView(cx), new TextView(cx), new TextView(cx), new TextView(cx)};
		TableRow[] timingRows = {new TableRow(cx), new TableRow(cx), new TableRow(cx), new TableRow(cx)};
		
		timingLabels[0].setText("timeValueFunction:");
		timingLabels[1].setText("valueBlendTime:");
		timingLabels[2].setText("viewBlendTime:");
		timingLabels[3].setText("fadeBlendTime:");
		
		timingRows[0].addView(timingLabels[0], 0); timingRows[1].addView(timingLabels[1], 0);
		timingRows[2].addView(timingLabels[2], 0); timingRows[3].addView(timingLabels[3], 0);
		
		timingRows[0].setVisibility(View.GONE); timingRows[1].setVisibility(View.GONE); 
		timingRows[2].setVisibility(View.GONE); timingRows[3].setVisibility(View.GONE);
		
		timingRows[0].addView(functionSpinner, 1); timingRows[1].addView(valueBlendEdit, 1);
		timingRows[2].addView(viewBlendEdit, 1); timingRows[3].addView(fadeBlendEdit, 1);
		
		table.addView(timingRows[0]); table.addView(timingRows[1]); 
		table.addView(timingRows[2]); table.addView(timingRows[3]);
	}
	/**
	 * Adds the hidden Chapter and Text rows; as the first rows after a reset they sit at indices 0
	 * and 1.
	 */
	public void addChapterFields(Context cx, float textSize)
	{
		TextView chapterLabel = new TextView(cx), textLabel = new TextView(cx);
		chapterLabel.setText("Chapter:"); textLabel.setText("Text:");
		chapterEdit = new EditText(cx);
		textEdit = new EditText(cx);

		TableRow chapterRow = new TableRow(cx); chapterRow.setVisibility(View.GONE);
		chapterRow.addView(chapterLabel);
		chapterRow.addView(chapterEdit);
		table.addView(chapterRow);
		TableRow textRow = new TableRow(cx); textRow.setVisibility(View.GONE);
		textRow.addView(textLabel);
		textRow.addView(textEdit);
		table.addView(textRow);
		
		chapterEdit.setTextSize(textSize);  textEdit.setTextSize(textSize); 
	}
	public void applyFieldText()
	{
		chapterEdit.setText(names[0]); textEdit.setText(names[1]);
	}
	boolean blendFieldsAdded = false;
	/**
	 * cells needs at least three entries and chapter needs a parsed entry. An unmodified chapter
	 * keeps its cell text in white; a modified one shows its edited text in light blue.
	 */
	public void applyEntryColor(int chapter, TextView[] cells)
	{
		ChapterEntry entry = entries.get(chapter);
		cells[2].setTextColor(Color.WHITE);
		if (!entry.modified) return;
		cells[2].setText(entry.editedText);
		cells[2].setTextColor(Color.parseColor("#CEE3F6"));
	}
	/**
	 * Clears and rebuilds every row in the order applyTableVisibility relies on, then fills the
	 * fields and copies the shown lesson text into the editor.
	 */
	public void refreshViews()
	{
		table.removeAllViews();
		addChapterFields(context, textSize); addBlendFields(context, textSize);
		addModelRows(context, models, Color.WHITE);
		addVisibilityRows(context, lesson, Color.CYAN);
		applyFieldText();
		if (!blendFieldsAdded) return;
	 	lessonTextEdit.setText(lessonTextView.getText());
	} 
	/**
	 * Also records the label as the chapter's edited text, marking the entry modified. After
	 * escaping, newlines become <br> and commas become underscores, so the text stays inside one
	 * comma-separated field.
	 */
	public String buildTextCommand(int contextChapter)
	{	
		String result = "";
		String label = this.lessonTextView.getText().toString();
		entries.get(contextChapter).setEditedText(label);
		result += "\nlessonText,begin ,%textTime%,{" + MathUtils.escapeHtml(label).replace("\n", "<br>").replace(",", "_") + "}";	
		result += "\n"; 
		return result;
	}
	/**
	 * With at least as many visible as hidden tags, everything is switched off and the visible
	 * tags are listed back on. Otherwise an "allOff" line is followed by "allOn/off" listing the
	 * hidden tags. For example, a and b visible with c hidden gives
	 * "visibility,set,allOff/on/%a%/%b%". With no tagged lines, 0 >= 0 gives a bare "allOff/on".
	 */
	public String buildVisibilityCommand()
	{
		int invisibleItems = 0, visibleItems = 0;
		String result = "";
		HashMap<Integer,String> rv = lesson.getVisualLines();
		// Counts visible and hidden tags to choose the shorter form; each later loop queries the
		// plot again.
		for (int i = 0; i < rv.size(); i++)
		{
			String line = rv.get(i);
			boolean value = plot.isTagVisible(lesson.expandVariable(line));
			if (value) visibleItems++;
			if (!value) invisibleItems++;
		}
		if (visibleItems >= invisibleItems) { result += "\nvisibility,set,allOff/on"; 
			for (int i = 0; i < rv.size(); i++)
			{
				String line = rv.get(i);
				boolean value = plot.isTagVisible(lesson.expandVariable(line));
				if (value)  { result += "/%" + line + "%"; }
			}
		} else { result += "\nvisibility,set,allOff"; }
		
		// Runs exactly when the first branch did not, adding the hidden tags after the bare allOff
		// line.
		if (visibleItems < invisibleItems) 
		{
			result += "\nvisibility,set,allOn/off";
			for (int i = 0; i < rv.size(); i++)
			{
				String line = rv.get(i);
				boolean value = plot.isTagVisible(lesson.expandVariable(line));
				if (!value)  { result += "/%" + line + "%"; }
			}
		}
		return result + "\n";
	}
	public void applyDisplayMode(TextView commandLabel)
	{ 
		// Each call advances the cycler by one and applies the mode it returns. "no" hides all
		// rows; "views" shows the model and visibility rows; "labels" shows the chapter and blend
		// rows. The last two color the label blue.
		String state = displayModes.advance(1);
		
		if (state.equals("no")) applyTableVisibility(commandLabel, new boolean[] {false, false}, Color.WHITE);
		if (state.equals("views")) applyTableVisibility(commandLabel, new boolean[] {true, false}, Color.BLUE);
		if (state.equals("labels")) applyTableVisibility(commandLabel, new boolean[] {false, true}, Color.BLUE);
	}
	/**
	 * Emits the section opening: the chapter line, the camera view from the renderer state, a
	 * fixed model-angle function and one fadeIn per shown model. The closing section,set line pads
	 * the chapter number to three digits and uses role 0 only for chapter 0: chapter 7 gives
	 * "section,set,007,-1", chapter 0 gives "section,set,000,0".
	 */
	public String buildSectionCommands(int chapterNo)
	{
		String result = "";
		result += "section,begin\n";
		result += chapterCommand(chapterNo);
		result += "\tview,set,%viewBlendTime%," + playback.getStateString() + "/%Speed%\n\n";	
		result += "\tmodelAngle,setFunction,standard,%radiants%/0/-30/-30\n\n";
		for (Map.Entry<String, Scene> set : models.entrySet())
		{
			String command = "\tmodel,fadeIn ,%fadeBlendTime%,";
			String label = set.getValue().sceneName;
			if (!this.models.get(label).isShowing()) { continue; }
			result += command + label + "\n";
		}
		int role = -1;  if (chapterNo == 0) { role = 0; }
		result += String.format("\nsection,set,%03d,%d\n", chapterNo, role);
		
		return result;
	}
	/**
	 * The section,end line closes the block, which parseChapters uses to split chapters on the
	 * next load.
	 */
	public String buildEndCommands()
	{
		String result = "";
		
		result += "\nlesson,wait4,buttonClick\n";
		result += "\nsection,end\n";
		
		return result;	
	}
	
	/**
	 * Needs ribbons[0]. The spinner's function name is followed by each row's description, with
	 * ">" passed to describeRow, concatenated as returned.
	 */
	public String buildValuesCommand()
	{
		String result = "";
		result += "\nvalues,set,%valueBlendTime%," + functionSpinner.getSelectedItem().toString() + ",";
		for (int i = 0; i < ribbons[0].rows.size(); i++)
		{
			result += ribbons[0].describeRow(i, ">");
		}
		result += "\n";
		
		return result;
	}
	
	/**
	 * Returns an empty string when the first table has no rows; otherwise names the row at
	 * currentIndex.
	 */
	public String buildRibbonCommand()
	{ 
		String result = "";
		if (ribbons[0].rows.isEmpty()) return result;
		int r = ribbons[0].currentIndex;
		result += "\nribbonFunction,set," + ribbons[0].rows.get(r).name;
		result += "\n";

		return result;
	}
	
	/**
	 * The concatenation order forms one section,begin…section,end block; buildTextCommand also
	 * marks the chapter modified.
	 */
	public String buildChapterScript(int contextChapter)
	{
		String result = "";
		result += buildSectionCommands(contextChapter);
		result += buildValuesCommand();
		result += buildVisibilityCommand();
		result += buildRibbonCommand();
		result += buildTextCommand(contextChapter); 
		result += buildEndCommands();
	
		return result;
	}
	/**
	 * Starts at the first section,begin line and gathers lines up to each section,end, inclusive,
	 * into a new entry keyed by the current count, so entries are 0, 1, 2… Lines between an end
	 * and the next begin are dropped. Reaching lesson,finish rewrites the script file from the
	 * parsed entries with the preamble and fixed footer, then stops.
	 */
	void parseChapters()
	{
		entries.clear();
		int iLine = 0, maxIterations = lesson.lines.size();
		while (!matchesLine(lesson.lines.get(iLine).split(","), new String[] {"section", "begin"})) iLine++;
		String current = "";
		for (; iLine < maxIterations; iLine++)
		{
			String line = lesson.lines.get(iLine);
			current += line + "\n";
			if (!matchesLine(line.split(","), new String[] {"section", "end"})) { continue; }
			entries.put(entries.size(), new ChapterEntry(current));
			current = "";
			while (true)
			{
				String[] items = lesson.lines.get(++iLine).split(",");
				// Stepping back one lets the for loop's increment land on this begin line, which
				// starts the next block.
				if (matchesLine(items, new String[] {"section", "begin"})) { iLine--; break; }
				if (!matchesLine(items, new String[] {"lesson", "finish"})) continue;
				saveLessonFile(MathUtils.lastSegment(this.lesson.scriptName));
				return;
			}
		}
	}
	/**
	 * Compares only up to the shorter array, trimming script fields but not arguments. " section ,
	 * end ,x" matches {section, end}, and a one-field "section" line matches any {section, …}
	 * pattern.
	 */
	boolean matchesLine(String[] items, String[] arguments)
	{
		int minLength = MathUtils.minInt(items.length, arguments.length);
		for (int i = 0; i< minLength; i++) { if (!items[i].trim().equals(arguments[i])) { return false; } }
		return true;
	}
	/**
	 * Collects the lines before the first section,begin by checking each next line before adding
	 * the current one; lines [a, b, "section,begin"] give "a\nb\n". The final script line is never
	 * added.
	 */
	String buildPreamble()
	{
		String preamble = "";
		int iLine = 0; while (iLine < lesson.lines.size() - 1) { 
			String line = lesson.lines.get(iLine); iLine++;
			if (matchesLine(lesson.lines.get(iLine).split(","), new String[] {"section", "begin"})) { break; }
			preamble += line + "\n";
		}
		return preamble;
	}
	/**
	 * Overwrites fileName in dir with this chapter's freshly built block between the comment
	 * header and footer. Write errors are logged, not thrown.
	 */
	public void saveChapterFile(int chapterNo, String fileName)
	{
		dir.mkdirs();
		File file = new File(dir, fileName);
		
		try {
			FileOutputStream f = new FileOutputStream(file);
			OutputStreamWriter myOutWriter =new OutputStreamWriter(f);
			myOutWriter.write(sectionHeader);
			myOutWriter.write(buildChapterScript(chapterNo));
			myOutWriter.write(sectionFooter );
			myOutWriter.close();
		} catch (IOException e) {	Log.e("Exception", "File write failed: " + e.toString()); }
	}
	String sectionHeader = "// - Section ---------------------------------------------------------------------------------------\n";
	String sectionFooter = "//--------------------------------------------------------------------------------------------------\n";
	
	/**
	 * Writes the preamble, then every entry in key order framed by header and footer lines, then
	 * the fixed footer, replacing any existing file. Errors are only logged.
	 */
	public void saveLessonFile(String fileName)
	{
		dir.mkdirs();
		File file = new File(dir, fileName);
		
		try {
			FileOutputStream f = new FileOutputStream(file);
			OutputStreamWriter myOutWriter =new OutputStreamWriter(f);
			myOutWriter.write(buildPreamble());
			for (int i = 0; i < entries.size(); i++)
			{
				myOutWriter.write(sectionHeader);
				myOutWriter.write(entries.get(i).script);
				myOutWriter.write(sectionFooter + "\n\n");
			}
			myOutWriter.write(buildFooter());
			myOutWriter.close();
		} catch (IOException e) {	Log.e("Exception", "File write failed: " + e.toString()); }
	}
	/**
	 * The closing lines end with lesson,finish, the marker parseChapters stops at when the file is
	 * read again.
	 */
	String buildFooter()
	{
		String joint = "";
		
		joint += "\n\nsection,set,lastSection,-1\n\n";
		joint += "chapter,goto,introduction\n\n";
		joint += "lesson,finish\n";
		
		return joint;
	}
	
	/**
	 * Uses chapter,set with the braced label when the script reports an actor change at this
	 * chapter, and chapter,info with just the name otherwise.
	 */
	String chapterCommand(int chapter)
	{
		boolean change = lesson.isActorChange(chapter);
		String result = "", name = lesson.getChapterName(chapter), label = lesson.getChapterLabel(chapter); 
		
		if (change) 	{ result += String.format("chapter,set,%s,{%s}\n\n", name, label); }
		if (!change)	{ result += String.format("chapter,info,%s\n\n", name); }
		return result;
	}
	/**
	 * For "visibility", the expanded tag is shown or hidden on the plot. For "modell", the model
	 * named by the value gets placement[3] of 0.01 when checked and −0.01 when not.
	 */
	public void applyVisibilityToggle(String[] data, boolean checked)
	{ 
		float v = 1.0f; if (!checked) { v = -1.0f; }
		if (data[0].equals("visibility")) plot.setTagVisible(lesson.expandVariable(data[1]), checked);
		if (data[0].equals("modell")) { models.get(data[1]).placement[3] = 0.01f*v; }
	}
	public void toggleEditing(TextView lEditor) { if (!editing) {beginEditing(lEditor);}else {commitEditing(lEditor);}}
	/**
	 * Only flips the flag read by isRecording and recolors the label.
	 */
	public void toggleRecording(TextView commandLabel)
	{
		if (recording) { recording = false; commandLabel.setTextColor(normalColor); }
		else { recording = true; commandLabel.setTextColor(selectedColor); }
	}
	/**
	 * Switches to edit mode, hiding the text view and loading its text into the editor.
	 */
	public void beginEditing(TextView commandLabel)
	{
		editing = true;
		styleLabel(commandLabel, selectedColor, View.GONE, View.VISIBLE);
		lessonTextEdit.setText(lessonTextView.getText());
		lesson.getChapterIndex();
	}
	/**
	 * Stores the rebuilt script in the chapter's entry before any save, then writes three files:
	 * the lesson under its own name, a numbered copy, and section.txt with only this chapter. If
	 * lastSegment yields "lesson.txt", the first export's copy is "lesson_000.txt"; the index
	 * wraps after 10, giving eleven names.
	 */
	public void exportChapter(int contextChapter) 
	{
		String lessonName = MathUtils.lastSegment(this.lesson.scriptName);
		String chapterName = MathUtils.lastSegment(this.lesson.scriptName).replace(".txt", "") + String.format("_%03d", chapterFileIndex) + ".txt";
		String sectionName = MathUtils.lastSegment("section.txt"), sectionNameHtml = MathUtils.lastSegment("section.html");
		chapterFileIndex++; if (chapterFileIndex > 10) { chapterFileIndex = 0; }
		entries.get(contextChapter).setScript(buildChapterScript(contextChapter));
		saveLessonFile(lessonName); saveLessonFile(chapterName); saveChapterFile(contextChapter, sectionName);
	}
	/**
	 * Copies the edited text back to the view and the chapter's entry, then exports the chapter at
	 * the script's current index.
	 */
	public void commitEditing(TextView commandLabel)
	{
		editing = false;
		styleLabel(commandLabel, normalColor, View.VISIBLE, View.GONE);
		int contextChapter = lesson.getChapterIndex();
		// lessonTextView must hold the new text before exportChapter runs, since buildTextCommand
		// reads it from lessonTextView.
		lessonTextView.setText(lessonTextEdit.getText()); entries.get(contextChapter).setEditedText(lessonTextEdit.getText().toString());
		exportChapter(contextChapter);
	}
}
