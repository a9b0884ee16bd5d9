/*
 * Shows a list of lesson rows and a language picker in a ListActivity, and turns each tapped row
 * into a command string that runCommand dispatches. Exact "set..." commands rebuild the list for
 * one language or for the language menu, write that command to config/config.txt and append it to
 * commandHistory. Commands containing startLesson or startBrowser launch another activity instead.
 * On start, the first line of the config file picks the first screen, and Back walks
 * commandHistory backwards, replaying earlier screens without recording them again. Each screen is
 * a fresh list of maps bound by a SimpleAdapter, and each map also carries a hidden item_command
 * that the click handler reads back.
 */
package elvario.android.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.chart.LabelTable;
import app.chart.MathUtils;

import com.elvario.android.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elvario.android.gearView.gLessonActivity;

public class TableOfContents extends ListActivity
{
	/**
	 * Screens recorded so far, keyed 0, 1, 2… in the order they were recorded. Entries are added
	 * only at key size() and removed only at key size()-1, so the keys stay contiguous and the
	 * newest screen is always at size()-1, which onBackPressed relies on.
	 */
	private HashMap<Integer, String> commandHistory= new HashMap<Integer, String>();

	/**
	 * Returns the command that chooses the first screen: the first line of config/config.txt, or
	 * "setLanguage" when the file is missing, empty or unreadable. Every exception is swallowed,
	 * so any failure to open or read the file falls back to the default.
	 */
	String readLanguageSetting()
	{
		String language = "setLanguage";

		File externalPath = this.getExternalFilesDir("config");
		File configFile= new File(externalPath, "config.txt");

		try
		{	
			FileInputStream fileInputStream = new FileInputStream(configFile);
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
			BufferedReader br = new BufferedReader(inputStreamReader);
			// Only the first line is used. It must be one of the exact command strings that
			// runCommand matches. An empty file keeps the default.
			String line = br.readLine();
			if (line != null) language = line;
			fileInputStream.close();
		}

		catch (Exception e) { }
		return language;
	}

	/**
	 * Builds one row map for the toc_item layout. The callers' adapters bind item_image,
	 * item_title and item_subtitle to views. item_command is never displayed, but the click
	 * handler in onCreate reads it back and passes it to runCommand. The method also stores
	 * gLessonActivity under itemId in the caller's menuClassMap, whatever the command is.
	 */
	Map<String, Object> createTocItem(int itemId, String commandString, int iconResource, String title, String subtitle, SparseArray<Class<? extends Activity>> menuClassMap)
	{
		// fill in the toc_item layout
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("item_image", iconResource);
		item.put("item_title", title);
		item.put("item_subtitle", subtitle);
		item.put("item_command", commandString);
		menuClassMap.put(itemId, gLessonActivity.class); 
		return item;
	}

	/**
	 * Makes the command the whole content of config/config.txt, then records it as the newest
	 * commandHistory entry. A failed write is only logged, and the history entry is still added.
	 * Only the early return for missing storage skips the history as well, so on such devices the
	 * history stays empty and Back closes the activity at once.
	 */
	void saveLanguageSetting(String language)
	{
		File externalFilesDir= this.getExternalFilesDir("config");
		// Without shared storage there is no directory, and the choice is not kept.
		if (externalFilesDir == null) return;
		// The result of mkdirs is not checked; if the directory cannot be made, opening the stream
		// fails and lands in the IOException branch below.
		externalFilesDir.mkdirs();
		File configFile= new File(externalFilesDir, "config.txt");

		// Opening without append truncates the file, so it holds only the latest command.
		try (FileOutputStream fileStream = new FileOutputStream(configFile))
		{
			// The writer uses the platform default charset, the same one readLanguageSetting reads
			// with, so the command reads back unchanged.
			OutputStreamWriter out= new OutputStreamWriter(fileStream);
			out.write(language);
			// Closing the writer flushes its buffer; without this the text could be lost and the
			// file left empty.
			out.close();
		}

		catch (IOException e)
		{
			Log.e("Exception", "File write failed: " + e.toString());
		} 
		
		// Example: after a first start with no config file the history is {0: setLanguage};
		// tapping English makes it {0: setLanguage, 1: setEnglish}.
		commandHistory.put(commandHistory.size(), language);
	}


	/**
	 * Dispatches one command and returns true when a screen or activity was started, false when
	 * nothing matched. The nine screen commands must match exactly, and only they are saved and
	 * recorded, and only when storeInHistory is true. Lesson and browser commands are matched by
	 * substring and leave both commandHistory and the config file unchanged.
	 */
	boolean runCommand(String commandToRun, boolean storeInHistory)
	{
		// conditions for changing the layout elements of the toc
		if (commandToRun.equals("setLanguage"))
		{
			// Showing the language menu is itself saved, so the next launch opens the menu again
			// until a language is picked.
			if (storeInHistory) saveLanguageSetting(commandToRun);
			return showLanguageMenu("mobile Lesson Player");
		}

		if (commandToRun.equals("setGerman"))
		{
			if (storeInHistory) saveLanguageSetting(commandToRun);
			return showGermanToc("mobile Lesson Player");
		}

		if (commandToRun.equals("setEurope"))
		{
			if (storeInHistory) saveLanguageSetting(commandToRun);
			return showEuropeToc("mobile Lesson Player");
		}

		if (commandToRun.equals("setEnglish"))
		{
			if (storeInHistory) saveLanguageSetting(commandToRun);
			return showEnglishToc("mobile Lesson Player");
		}

		if (commandToRun.equals("setSpain"))
		{
			if (storeInHistory) saveLanguageSetting(commandToRun);
			return showSpanishToc("mobile Lesson Player");
		}

		if (commandToRun.equals("setFrench"))
		{
			if (storeInHistory) saveLanguageSetting(commandToRun);
			return showFrenchToc("mobile Lesson Player");
		}

		if (commandToRun.equals("setItalian"))
		{
			if (storeInHistory) saveLanguageSetting(commandToRun);
			return showItalianToc("mobile Lesson Player");
		}

		if (commandToRun.equals("setJapanese"))
		{
			if (storeInHistory) saveLanguageSetting(commandToRun);
			return showJapaneseToc("mobile Lesson Player");
		}

		if (commandToRun.equals("setChinese"))
		{
			if (storeInHistory) saveLanguageSetting(commandToRun);
			return showChineseToc("mobile Lesson Player");
		}

		if (commandToRun.equals("setIndia"))
		{
			if (storeInHistory) saveLanguageSetting(commandToRun);
			return showIndiaToc("mobile Lesson Player");
		}

		// condition for starting a browser
		if (commandToRun.contains("startBrowser")) return openBrowser(commandToRun);

		// condition for starting a lesson
		if (commandToRun.contains("startLesson")) return openLesson(commandToRun);

		// Reached for any other string, such as an unknown first line in the config file; no
		// adapter is set and nothing is recorded. A row command like
		// "startLesson(lessons/en/smith.txt)" equals none of the screen commands, does not contain
		// startBrowser and does contain startLesson, so it goes to openLesson whole.
		return false;
	}

	/**
	 * Replaces the list with eight Chinese rows: how-to at 0, five lessons from lessons/ch/ at 1
	 * to 5, the shared info lesson at 6, and a setLanguage row at 7. Row ids equal list positions
	 * because the rows are added in id order.
	 */
	boolean showChineseToc(String title)
	{
		// set the title of the activity (displayed in the ActionBar)
		setTitle(title);

		// description of the grid items
		List<Map<String, Object>> gridItems= new ArrayList<Map<String, Object>>();
		// Filled by createTocItem with one entry per row and kept only for this call.
		SparseArray<Class<? extends Activity>> menuClassMap = new SparseArray<Class<? extends Activity>>();

		// grid items
		gridItems.add(createTocItem(0,"startLesson(lessons/ch/howto.txt)", R.drawable.question, "我该怎么办", "技巧与窍门", menuClassMap));

		gridItems.add(createTocItem(1,"startLesson(lessons/ch/bend1.txt)",R.drawable.dr_hat, "弯曲梁", "如何计算截面模量", menuClassMap));
		gridItems.add(createTocItem(2,"startLesson(lessons/ch/involute.txt)",R.drawable.dr_hat, "渐开线", "齿轮的几何形状如何", menuClassMap));
		gridItems.add(createTocItem(3,"startLesson(lessons/ch/smith.txt)", R.drawable.dr_hat,"史密斯", "动态强度计算", menuClassMap));
		gridItems.add(createTocItem(4,"startLesson(lessons/ch/screw1.txt)",R.drawable.dr_hat, "螺丝连接", "第1部分，刚性法兰注意事项", menuClassMap));
		gridItems.add(createTocItem(5,"startLesson(lessons/ch/screw2.txt)",R.drawable.dr_hat, "螺丝连接", "第2部分，关于弹性法兰的考虑", menuClassMap));

		// info.txt sits directly under lessons/, not in a language folder, and is shared by every
		// language screen.
		gridItems.add(createTocItem(6,"startLesson(lessons/info.txt)", R.drawable.info,"Info", "mobile Lesson Player", menuClassMap));
		// The exact command "setLanguage" makes this row go back to the language menu, and the tap
		// is saved and recorded like any screen change.
		gridItems.add(createTocItem(7,"setLanguage", R.drawable.flag_china, "语言能力", "用于语言选择", menuClassMap));

		// fill in the grid layout
		SimpleAdapter Adapter = new SimpleAdapter(this,gridItems, R.layout.toc_item,
				new String[] {"item_image", "item_title", "item_subtitle"},
				new int[] {R.id.Image, R.id.Title, R.id.SubTitle});

		// The new adapter replaces the previous screen's rows; the click handler always reads rows
		// from whichever adapter is current.
		setListAdapter(Adapter);
		return true;
	}


	/**
	 * Same eight-row layout as showChineseToc, with English texts and lessons from lessons/en/.
	 */
	boolean showEnglishToc(String title)
	{
		// set the title of the activity (displayed in the ActionBar)
		setTitle(title);

		// description of the grid items
		List<Map<String, Object>> gridItems= new ArrayList<Map<String, Object>>();
		SparseArray<Class<? extends Activity>> menuClassMap = new SparseArray<Class<? extends Activity>>();

		// grid items
		gridItems.add(createTocItem(0,"startLesson(lessons/en/howto.txt)", R.drawable.question, "How do I?", "Tips and Tricks", menuClassMap));

		gridItems.add(createTocItem(1,"startLesson(lessons/en/bend1.txt)",R.drawable.dr_hat, "Bending moment", "How to calculate bending tension", menuClassMap));
		gridItems.add(createTocItem(2,"startLesson(lessons/en/involute.txt)",R.drawable.dr_hat, "Involute", "How does the geometry of the gearing arise", menuClassMap));
		gridItems.add(createTocItem(3,"startLesson(lessons/en/smith.txt)", R.drawable.dr_hat,"Smith", "Dynamic strength calculations", menuClassMap));
		gridItems.add(createTocItem(4,"startLesson(lessons/en/screw1.txt)",R.drawable.dr_hat, "Screw connections", "Part 1, Rigid Flange Considerations", menuClassMap));
		gridItems.add(createTocItem(5,"startLesson(lessons/en/screw2.txt)",R.drawable.dr_hat, "Screw connections", "Part 2, Considerations on the Elastic Flange", menuClassMap));

		gridItems.add(createTocItem(6,"startLesson(lessons/info.txt)", R.drawable.info,"Info", "mobile Lesson Player", menuClassMap));
		gridItems.add(createTocItem(7,"setLanguage", R.drawable.flag_uk, "Languages", "Goto language selection", menuClassMap));

		// fill in the grid layout
		SimpleAdapter Adapter = new SimpleAdapter(this,gridItems, R.layout.toc_item,
				new String[] {"item_image", "item_title", "item_subtitle"},
				new int[] {R.id.Image, R.id.Title, R.id.SubTitle});

		setListAdapter(Adapter);
		return true;
	}

	/**
	 * Uses the same lessons/en/ files as showEnglishToc. Only the flag, the last row's texts and
	 * the lower-case subtitles of rows 2 and 3 differ.
	 */
	boolean showEuropeToc(String title)
	{
		// set the title of the activity (displayed in the ActionBar)
		setTitle(title);

		// description of the grid items
		List<Map<String, Object>> gridItems= new ArrayList<Map<String, Object>>();
		SparseArray<Class<? extends Activity>> menuClassMap = new SparseArray<Class<? extends Activity>>();

		// grid items
		gridItems.add(createTocItem(0,"startLesson(lessons/en/howto.txt)", R.drawable.question, "How do I?", "Tips and Tricks", menuClassMap));

		gridItems.add(createTocItem(1,"startLesson(lessons/en/bend1.txt)",R.drawable.dr_hat, "Bending moment", "How to calculate bending tension", menuClassMap));
		gridItems.add(createTocItem(2,"startLesson(lessons/en/involute.txt)",R.drawable.dr_hat, "Involute", "how does the geometry of the gearing arise", menuClassMap));
		gridItems.add(createTocItem(3,"startLesson(lessons/en/smith.txt)", R.drawable.dr_hat,"Smith", "dynamic strength calculations", menuClassMap));
		gridItems.add(createTocItem(4,"startLesson(lessons/en/screw1.txt)",R.drawable.dr_hat, "Screw connections", "Part 1, Rigid Flange Considerations", menuClassMap));
		gridItems.add(createTocItem(5,"startLesson(lessons/en/screw2.txt)",R.drawable.dr_hat, "Screw connections", "Part 2, Considerations on the Elastic Flange", menuClassMap));

		gridItems.add(createTocItem(6,"startLesson(lessons/info.txt)", R.drawable.info,"Info", "mobile Lesson Player", menuClassMap));
		// The EU flag marks this screen's way back to the language menu.
		gridItems.add(createTocItem(7,"setLanguage", R.drawable.flag_eu, "Language", "Goto Language selection", menuClassMap));

		// fill in the grid layout
		SimpleAdapter Adapter = new SimpleAdapter(this,gridItems, R.layout.toc_item,
				new String[] {"item_image", "item_title", "item_subtitle"},
				new int[] {R.id.Image, R.id.Title, R.id.SubTitle});

		setListAdapter(Adapter);

		return true;
	}

	/**
	 * Same eight-row layout as showChineseToc, with French texts and lessons from lessons/fr/.
	 */
	boolean showFrenchToc(String title)
	{
		// set the title of the activity (displayed in the ActionBar)
		setTitle(title);

		// description of the grid items
		List<Map<String, Object>> gridItems= new ArrayList<Map<String, Object>>();
		SparseArray<Class<? extends Activity>> menuClassMap = new SparseArray<Class<? extends Activity>>();

		gridItems.add(createTocItem(0,"startLesson(lessons/fr/howto.txt)", R.drawable.question, "Comment je fais?", "Trucs et astuces", menuClassMap));

		gridItems.add(createTocItem(1,"startLesson(lessons/fr/bend1.txt)",R.drawable.dr_hat, "Poutre de flexion", "Comment calculer un module de section", menuClassMap));
		gridItems.add(createTocItem(2,"startLesson(lessons/fr/involute.txt)",R.drawable.dr_hat, "Involute", "Comment naît la géométrie de l'engrenage", menuClassMap));
		gridItems.add(createTocItem(3,"startLesson(lessons/fr/smith.txt)", R.drawable.dr_hat,"Smith", "Calculs de résistance dynamique", menuClassMap));
		gridItems.add(createTocItem(4,"startLesson(lessons/fr/screw1.txt)",R.drawable.dr_hat, "Connexions à vis", "Partie 1, Considérations sur les brides rigides", menuClassMap));
		gridItems.add(createTocItem(5,"startLesson(lessons/fr/screw2.txt)",R.drawable.dr_hat, "Connexions à vis", "Partie 2, Considérations sur la bride élastique", menuClassMap));

		gridItems.add(createTocItem(6,"startLesson(lessons/info.txt)", R.drawable.info,"Info", "mobile Lesson Player", menuClassMap));
		gridItems.add(createTocItem(7,"setLanguage", R.drawable.flag_france, "Langues", "Pour la sélection de la langue", menuClassMap));

		// fill in the grid layout
		SimpleAdapter Adapter = new SimpleAdapter(this,gridItems, R.layout.toc_item,
				new String[] {"item_image", "item_title", "item_subtitle"},
				new int[] {R.id.Image, R.id.Title, R.id.SubTitle});

		setListAdapter(Adapter);
		return true;
	}

	/**
	 * Same eight-row layout as showChineseToc, with German texts and lessons from lessons/de/.
	 */
	boolean showGermanToc(String title)
	{
		// set the title of the activity (displayed in the ActionBar)
		setTitle(title);

		// description of the grid items
		List<Map<String, Object>> gridItems= new ArrayList<Map<String, Object>>();
		SparseArray<Class<? extends Activity>> menuClassMap = new SparseArray<Class<? extends Activity>>();

		gridItems.add(createTocItem(0,"startLesson(lessons/de/howto.txt)", R.drawable.question, "Wie mache ich?", "Tipps und Tricks", menuClassMap));

		gridItems.add(createTocItem(1,"startLesson(lessons/de/bend1.txt)",R.drawable.dr_hat, "Biegebalken", "Was ist ein Widerstandsmoment", menuClassMap));
		gridItems.add(createTocItem(2,"startLesson(lessons/de/involute.txt)",R.drawable.dr_hat, "Evolvente", "Wie entsteht die Geometrie der Verzahnung", menuClassMap));
		gridItems.add(createTocItem(3,"startLesson(lessons/de/smith.txt)", R.drawable.dr_hat,"Smith", "Dynamische Festigkeitsberechnungen", menuClassMap));
		gridItems.add(createTocItem(4,"startLesson(lessons/de/screw1.txt)",R.drawable.dr_hat, "Schraubenverbindungen", "Teil 1, Überlegungen am starren Flansch", menuClassMap));
		gridItems.add(createTocItem(5,"startLesson(lessons/de/screw2.txt)",R.drawable.dr_hat, "Schraubenverbindungen", "Teil 2, Überlegungen am elastischen Flansch", menuClassMap));

		gridItems.add(createTocItem(6,"startLesson(lessons/info.txt)", R.drawable.info,"Info", "mobile Lesson Player", menuClassMap));
		gridItems.add(createTocItem(7,"setLanguage", R.drawable.flag_german, "Zu den Sprachen", "Zur Sprachauswahl", menuClassMap));

		// fill in the grid layout
		SimpleAdapter Adapter = new SimpleAdapter(this,gridItems, R.layout.toc_item,
				new String[] {"item_image", "item_title", "item_subtitle"},
				new int[] {R.id.Image, R.id.Title, R.id.SubTitle});

		setListAdapter(Adapter);
		return true;
	}

	/**
	 * Same eight-row layout as showChineseToc, with Hindi texts and lessons from the lessons/id/
	 * folder.
	 */
	boolean showIndiaToc(String title)
	{
		// set the title of the activity (displayed in the ActionBar)
		setTitle(title);

		// description of the grid items
		List<Map<String, Object>> gridItems= new ArrayList<Map<String, Object>>();
		SparseArray<Class<? extends Activity>> menuClassMap = new SparseArray<Class<? extends Activity>>();

		// grid items
		gridItems.add(createTocItem(0,"startLesson(lessons/id/howto.txt)", R.drawable.question, "मैं कैसे करूँ?", "टिप्स और ट्रिक्स", menuClassMap));

		gridItems.add(createTocItem(1,"startLesson(lessons/id/bend1.txt)",R.drawable.dr_hat, "झुका हुआ बीम", "एक खंड मापांक की गणना कैसे करें", menuClassMap));
		gridItems.add(createTocItem(2,"startLesson(lessons/id/involute.txt)",R.drawable.dr_hat, "विकट", "गियरिंग की ज्यामिति कैसी है", menuClassMap));
		gridItems.add(createTocItem(3,"startLesson(lessons/id/smith.txt)", R.drawable.dr_hat,"स्मिथ", "गतिशील शक्ति गणना", menuClassMap));
		gridItems.add(createTocItem(4,"startLesson(lessons/id/screw1.txt)",R.drawable.dr_hat, "पेंच कनेक्शन", "भाग 1, कठोर निकला हुआ किनारा विचार", menuClassMap));
		gridItems.add(createTocItem(5,"startLesson(lessons/id/screw2.txt)",R.drawable.dr_hat, "पेंच कनेक्शन", "भाग 2, लोचदार निकला हुआ किनारा पर विचार", menuClassMap));

		gridItems.add(createTocItem(6,"startLesson(lessons/info.txt)", R.drawable.info,"Info", "mobile Lesson Player", menuClassMap));
		gridItems.add(createTocItem(7,"setLanguage", R.drawable.flag_india, "भाषा", "भाषा चयन के लिए", menuClassMap));

		// fill in the grid layout
		SimpleAdapter Adapter = new SimpleAdapter(this,gridItems, R.layout.toc_item,
				new String[] {"item_image", "item_title", "item_subtitle"},
				new int[] {R.id.Image, R.id.Title, R.id.SubTitle});

		setListAdapter(Adapter);
		return true;
	}

	/**
	 * Same eight-row layout as showChineseToc, with Italian texts and lessons from lessons/it/.
	 */
	boolean showItalianToc(String title)
	{
		// set the title of the activity (displayed in the ActionBar)
		setTitle(title);

		// description of the grid items
		List<Map<String, Object>> gridItems= new ArrayList<Map<String, Object>>();
		SparseArray<Class<? extends Activity>> menuClassMap = new SparseArray<Class<? extends Activity>>();

		// grid items
		gridItems.add(createTocItem(0,"startLesson(lessons/it/howto.txt)", R.drawable.question, "Come faccio?", "Suggerimenti e trucchi", menuClassMap));

		gridItems.add(createTocItem(1,"startLesson(lessons/it/bend1.txt)",R.drawable.dr_hat, "Raggio di curvatura", "Come calcolare un modulo di sezione", menuClassMap));
		gridItems.add(createTocItem(2,"startLesson(lessons/it/involute.txt)",R.drawable.dr_hat, "Involute", "Come nasce la geometria degli ingranaggi", menuClassMap));
		gridItems.add(createTocItem(3,"startLesson(lessons/it/smith.txt)", R.drawable.dr_hat,"Smith", "Calcoli di resistenza dinamica", menuClassMap));
		gridItems.add(createTocItem(4,"startLesson(lessons/it/screw1.txt)",R.drawable.dr_hat, "Collegamenti a vite", "Parte 1, Considerazioni sulla flangia rigida", menuClassMap));
		gridItems.add(createTocItem(5,"startLesson(lessons/it/screw2.txt)",R.drawable.dr_hat, "Collegamenti a vite", "Parte 2, Considerazioni sulla flangia elastica", menuClassMap));

		gridItems.add(createTocItem(6,"startLesson(lessons/info.txt)", R.drawable.info,"Info", "mobile Lesson Player", menuClassMap));
		gridItems.add(createTocItem(7,"setLanguage", R.drawable.flag_italy, "Lingue", "Per la selezione della lingua", menuClassMap));

		// fill in the grid layout
		SimpleAdapter Adapter = new SimpleAdapter(this,gridItems, R.layout.toc_item,
				new String[] {"item_image", "item_title", "item_subtitle"},
				new int[] {R.id.Image, R.id.Title, R.id.SubTitle});

		setListAdapter(Adapter);
		return true;
	}

	/**
	 * Same eight-row layout as showChineseToc, with Japanese texts and lessons from lessons/jp/.
	 */
	boolean showJapaneseToc(String title)
	{
		// set the title of the activity (displayed in the ActionBar)
		setTitle(title);

		// description of the grid items
		List<Map<String, Object>> gridItems= new ArrayList<Map<String, Object>>();
		SparseArray<Class<? extends Activity>> menuClassMap = new SparseArray<Class<? extends Activity>>();

		// grid items
		gridItems.add(createTocItem(0,"startLesson(lessons/jp/howto.txt)", R.drawable.question, "どうやって", "ヒントとコツ", menuClassMap));

		gridItems.add(createTocItem(1,"startLesson(lessons/jp/bend1.txt)",R.drawable.dr_hat, "曲げビーム", "断面係数を計算する方法", menuClassMap));
		gridItems.add(createTocItem(2,"startLesson(lessons/jp/involute.txt)",R.drawable.dr_hat, "インボリュート", "ギアの形状はどうですか", menuClassMap));
		gridItems.add(createTocItem(3,"startLesson(lessons/jp/smith.txt)", R.drawable.dr_hat,"スミス", "動的強度計算", menuClassMap));
		gridItems.add(createTocItem(4,"startLesson(lessons/jp/screw1.txt)",R.drawable.dr_hat, "ネジ接続", "パート1、剛体フランジの考慮事項", menuClassMap));
		gridItems.add(createTocItem(5,"startLesson(lessons/jp/screw2.txt)",R.drawable.dr_hat, "ネジ接続", "パート2、弾性フランジに関する考慮事項", menuClassMap));

		gridItems.add(createTocItem(6,"startLesson(lessons/info.txt)", R.drawable.info,"Info", "mobile Lesson Player", menuClassMap));
		gridItems.add(createTocItem(7,"setLanguage", R.drawable.flag_japan, "言語", "言語選択用", menuClassMap));

		// fill in the grid layout
		SimpleAdapter Adapter = new SimpleAdapter(this,gridItems, R.layout.toc_item,
				new String[] {"item_image", "item_title", "item_subtitle"},
				new int[] {R.id.Image, R.id.Title, R.id.SubTitle});

		setListAdapter(Adapter);

		return true;
	}

	/**
	 * Replaces the list with one row per screen command, in the order given by the array below.
	 * Every row carries a "set..." command, so each tap here is saved and recorded by runCommand.
	 */
	boolean showLanguageMenu(String title)
	{
		// set the title of the activity (displayed in the ActionBar)
		setTitle(title);

		// description of the grid items
		List<Map<String, Object>> gridItems= new ArrayList<Map<String, Object>>();
		SparseArray<Class<? extends Activity>> menuClassMap = new SparseArray<Class<? extends Activity>>();

		// order gives the display order of the nine language rows. The loop bound 9 and the
		// cases 0..8 must match the length passed here.
		int[] order = MathUtils.randomPermutation(9);

		// ix counts rows actually added, so ids run 0, 1, 2… in display order and match list
		// positions. Example: if order begins {2, 0}, row 0 is English with id 0 and row 1 is
		// Europe with id 1.
		int ix = 0;
		// Each pass adds at most one row, the one whose case equals order[i]. A value repeated in
		// order would repeat its row, and a value outside 0..8 would add none.
		for (int i= 0; i < 9; i++)
		{
			if (order[i] == 0) gridItems.add(createTocItem(ix++, "setEurope", R.drawable.flag_eu, "Europe", "Gears / Strength / Screws", menuClassMap));
			if (order[i] == 1) gridItems.add(createTocItem(ix++, "setGerman", R.drawable.flag_german, "Deutsch", "Verzahnungen / Festigkeit / Schrauben", menuClassMap));
			if (order[i] == 2) gridItems.add(createTocItem(ix++, "setEnglish", R.drawable.flag_uk, "English", "Gears / Strength / Screws", menuClassMap));
			if (order[i] == 3) gridItems.add(createTocItem(ix++, "setSpain", R.drawable.flag_spain, "Español", "Engranajes / Resistencia / Tornillos", menuClassMap));
			if (order[i] == 4) gridItems.add(createTocItem(ix++, "setFrench", R.drawable.flag_france, "Français", "Engrenages / Résistance / Vis", menuClassMap));
			if (order[i] == 5) gridItems.add(createTocItem(ix++, "setItalian", R.drawable.flag_italy, "Italiano", "Ingranaggi / Resistenza / Riti", menuClassMap));
			if (order[i] == 6) gridItems.add(createTocItem(ix++, "setJapanese", R.drawable.flag_japan, "日本の", "歯車 / 強度 / ネジ", menuClassMap));
			if (order[i] == 7) gridItems.add(createTocItem(ix++, "setIndia", R.drawable.flag_india, "भारतीय", "गियर्स / ताकत / शिकंजा", menuClassMap));
			if (order[i] == 8) gridItems.add(createTocItem(ix++, "setChinese", R.drawable.flag_china, "中国", "齿轮 / 强度 / 螺丝", menuClassMap));
		}

		// fill in the grid layout
		SimpleAdapter Adapter = new SimpleAdapter(this,gridItems, R.layout.toc_item,
				new String[] {"item_image", "item_title", "item_subtitle"},
				new int[] {R.id.Image, R.id.Title, R.id.SubTitle});

		setListAdapter(Adapter);
		return true;
	}

	/**
	 * Same eight-row layout as showChineseToc, with Spanish texts and lessons from the lessons/sp/
	 * folder.
	 */
	boolean showSpanishToc(String title)
	{
		// set the title of the activity (displayed in the ActionBar)
		setTitle(title);

		// description of the grid items
		List<Map<String, Object>> gridItems= new ArrayList<Map<String, Object>>();
		SparseArray<Class<? extends Activity>> menuClassMap = new SparseArray<Class<? extends Activity>>();

		gridItems.add(createTocItem(0,"startLesson(lessons/sp/howto.txt)", R.drawable.question, "¿Cómo lo hago?", "Consejos y trucos", menuClassMap));

		gridItems.add(createTocItem(1,"startLesson(lessons/sp/bend1.txt)",R.drawable.dr_hat, "Viga de flexión", "Cómo calcular un módulo de sección", menuClassMap));
		gridItems.add(createTocItem(2,"startLesson(lessons/sp/involute.txt)",R.drawable.dr_hat, "Involucionar", "¿Cómo surge la geometría del engranaje", menuClassMap));
		gridItems.add(createTocItem(3,"startLesson(lessons/sp/smith.txt)", R.drawable.dr_hat,"Smith", "Cálculos de fuerza dinámica", menuClassMap));
		gridItems.add(createTocItem(4,"startLesson(lessons/sp/screw1.txt)",R.drawable.dr_hat, "Conexiones de tornillo", "Parte 1, Consideraciones sobre la brida rígida", menuClassMap));
		gridItems.add(createTocItem(5,"startLesson(lessons/sp/screw2.txt)",R.drawable.dr_hat, "Conexiones de tornillo", "Parte 2, Consideraciones sobre la brida elástica", menuClassMap));

		gridItems.add(createTocItem(6,"startLesson(lessons/info.txt)", R.drawable.info,"Info", "mobile Lesson Player", menuClassMap));
		gridItems.add(createTocItem(7,"setLanguage", R.drawable.flag_spain, "Idiomas", "Para selección de idioma", menuClassMap));

		// fill in the grid layout
		SimpleAdapter Adapter = new SimpleAdapter(this,gridItems, R.layout.toc_item,
				new String[] {"item_image", "item_title", "item_subtitle"},
				new int[] {R.id.Image, R.id.Title, R.id.SubTitle});

		setListAdapter(Adapter);
		return true;
	}

	/**
	 * Uses the first element that MathUtils.splitMemberSpec returns for this command and the
	 * "startBrowser" name as a URI, and hands it to whatever app handles ACTION_VIEW.
	 * startActivity throws ActivityNotFoundException when no app can view it.
	 */
	boolean openBrowser(String commandString)
	{
		String[] args = MathUtils.splitMemberSpec(commandString, "startBrowser", "");
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(args[0]));
		startActivity(browserIntent);
		return true;
	}

	/**
	 * Starts gLessonActivity with the whole command string as the lessonFileName extra, e.g.
	 * "startLesson(lessons/de/bend1.txt)", not just the path inside the parentheses.
	 * LabelTable.copyLabels() runs before every lesson start.
	 */
	boolean openLesson(String lessonFileName)
	{
		LabelTable.copyLabels();

		Intent intent = new Intent(this, gLessonActivity.class);
		intent.putExtra("lessonFileName", lessonFileName);
		startActivity(intent);

		return true;
	}

	/**
	 * Drops the current screen and replays the one before it. With history {0: setLanguage, 1:
	 * setEnglish}, Back removes key 1 and runs setLanguage, leaving {0: setLanguage}. The next
	 * Back finds size 1 and leaves the activity through the default handling.
	 */
	@Override
	public void onBackPressed()
	{
	    // RESULT_CANCELED is set on every Back, before either branch runs.
	    setResult(RESULT_CANCELED);

		if (commandHistory.size() <2)
		{
			super.onBackPressed();
			return;
		}
	
		commandHistory.remove(commandHistory.size()-1);
		// Passing false keeps the replayed command from being saved again or re-appended, which
		// would undo the removal above; the config file keeps whatever screen was saved last.
		runCommand(commandHistory.get(commandHistory.size()-1), false);
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// LabelTable is constructed before the first command runs, so this happens before any call
		// to openLesson.
		new LabelTable();
		setContentView(R.layout.table_of_contents);

		ActionBar actionBar = getActionBar();
		actionBar.setHomeAsUpIndicator(R.drawable.icon75x75);
		// Enabling the home button lets the action bar icon reach onOptionsItemSelected, which
		// shows the language menu.
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// set the command that will be set up first
		String defaultCommand = readLanguageSetting();
		// Passing true makes the startup screen entry 0 of commandHistory, the floor at which
		// onBackPressed stops, and writes the same command back to the file.
		runCommand(defaultCommand, true);

		ListView lv = getListView();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View iv, final int position, long id)
			{
				// retrieve the object storing the grid data
				@SuppressWarnings("unchecked")
				Map<String, Object> item = (Map<String, Object>) getListAdapter().getItem(position);

				// perform activity
				String commandString = (String) item.get("item_command");

				// Row taps are recorded, so each screen change adds one Back step, while lesson
				// taps add none.
				runCommand(commandString, true);
			}
		});

	}

	/**
	 * Handles every options item, the home icon included, by calling showLanguageMenu directly
	 * instead of runCommand. The menu is neither saved nor recorded, so the config file and
	 * commandHistory still end with the screen shown before.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String title = "mobile Lesson Player";
		showLanguageMenu(title);
		return super.onOptionsItemSelected(item);
	}
}
