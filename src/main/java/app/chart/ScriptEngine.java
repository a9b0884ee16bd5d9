/*
 * Interprets a comma-separated script read from the app's assets in two phases. loadChapters reads
 * the file and turns each line containing a comma into a Command. Each Command's tokens get
 * variables expanded, and any handler registered for phase 1 runs at once, so actors, scenes and
 * settings can be built while loading. Afterwards update is meant to be called repeatedly. Each
 * call not held back by a wait count or a stop runs the next stored command's phase 0 handler,
 * wrapping to the start after the last. Handlers are kept per command name and operator, with a
 * required token count, an optional delay token and the phase they run in.
 */
package app.chart;

import android.content.Context;

import app.beam.InvoluteGearDrive;
import app.jalvalio.GlRenderer;
import app.geometry.callbacks.StringArrayPredicate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ScriptEngine {
    /**
     * Commands in file order, keyed from 0 upward; loading again appends, since no map is cleared
     * before reading.
     */
    public HashMap<Integer,Command> commands;
    /**
     * Every kept script line with its // comment removed, including lines that are not commands;
     * lines pulled in by a trailing '+' are not added here.
     */
    public HashMap<Integer,String> lines;
    public HashMap<Integer,Actor> actors;
    /**
     * Keys are stored wrapped as %name%, so a token is expanded by plain text replacement of that
     * wrapped form.
     */
    public HashMap<String,String> variables;
    private HashMap<String,float[]> flags;
    private HashMap<String,GlRenderer.ShaderState> sprites;
    /**
     * Maps a command name to a map from operator to callback; commandArgCounts mirrors it with
     * {token count, delay token index or -1, phase}.
     */
    private HashMap<String,HashMap> commandHandlers;
    private HashMap<String,HashMap> commandArgCounts;
    private HashMap<String,String> stops;
    public HashMap<Integer,String> visualLines;
    public HashMap<Integer,Scene> scenes;
    /**
     * Index of the command most recently handed out or jumped to, read by getCommandText.
     */
    int commandIndex;
    public int commandPos = 0;
    /**
     * Remaining update calls to skip; each canRun call while positive uses one.
     */
    private int waitFrames = 0;
    public int lineCount = 0;
    float speed = 1.0f;
    public float[] position = new float[]{0,0,0,0,0,0,0,0};
    public int chapterIndex = 0;
    /**
     * Cleared while update runs a command, so an update call made during a handler returns without
     * running another.
     */
    boolean ready = true;
    String stopReason;

    String textMode;
    /**
     * Key of the most recently added actor; each new scene is assigned to it.
     */
    int actorIndex = 0;
    float[] textColor;
    boolean skipMode ;
    String[] sceneSize;

    String scriptName;

    public ScriptEngine( Context context) {
        ColorPalette p = new ColorPalette();
        this.textMode = "standard";
        this.textColor = new float[] {1f,0f,1f,0f};
        this.skipMode = false;
        this.sceneSize = new String[] {"200","1.0"};
        this.scriptName = "";
        // No script is read here; loadChapters must be called before update has anything to run.
        setup(context);
    }


    private void setup( Context context) {
        // "noStop" means no stop is pending; canRun, requestStop and clearStopReason all compare
        // against it.
        stopReason = "noStop";
        initMaps();
    }

    private void loadScript(Context context, String scriptPath) {
        scriptName = scriptPath;
        // Open the script file
        try (InputStream in = context.getAssets().open(scriptPath)) {
            if (in != null) {
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader buffreader = new BufferedReader(isr);
                int i = 0;
                String line;
                // Check is line not null ( file is not ended )
                while ((line = buffreader.readLine()) != null) {
                    // A line made only of // markers splits to an empty array and is skipped;
                    // otherwise only the text before the first // is kept.
                    if (line.split("//").length != 0) {
                        line = line.split("//")[0];
                        lines.put(lines.size(), new String(line));//original
                        // Commands
                        String commandLine = line.trim().replace("{", "").replace("}", "");
                        // Only lines containing a comma are commands
                        if (commandLine.contains(",")) {
                            if (commandLine.length() != 0) {
                                // A trailing '+' continues the command on the next line
                                while (commandLine.charAt(commandLine.length() - 1) == '+') {
                                    String nextLine = buffreader.readLine();
                                    commandLine = String.format("%s++%s", commandLine, nextLine);
                                }
                                commandLine = commandLine.replace("+++", "");
                                // The constructor may run phase 1 handlers before the command is
                                // stored and before lineCount is updated, so such a handler still
                                // sees the previous command's index in lineCount.
                                Command command = new Command(commandLine);
                                commands.put(commands.size(), command);
                                lineCount = i;
                                i += 1;
                            }
                        }
                    }
                }
                // Close stream
                in.close();
            }
        } catch (Exception e) {
            // A missing or unreadable script is ignored
        }
    }

    /**
     * A pending wait is checked first, then the stop reason, then the stops map. Example: after
     * "delay,set,2" waitFrames is 20, so the next 20 calls return false and the 21st may run a
     * command.
     */
    private boolean canRun(){
        if( waitFrames >0 ){
            waitFrames-=1;
            return false;
        }
        if( stopReason.equals("noStop") == false ){ return false;}
        if( stops.size() != 0 ){ return false;}
        return true;
    }

    private String[] nextTokens(){
        // With no commands loaded there is nothing to run, and update() skips the empty tokens.
        if( commands.isEmpty() ){ return new String[0]; }
        // Past the last command the cursor wraps to the first and the chapter becomes -1, so the
        // script loops.
        if( commandPos >= commands.size() ){
            resetCursor();
        }
        // The command at commandPos is returned, and commandPos then points at the following one.
        commandIndex = commandPos++;
        return commands.get(commandIndex).tokens;
    }

    private void initMaps(){
        commands = new HashMap<Integer,Command>();
        lines = new HashMap<Integer,String>();
        commandHandlers = new HashMap<String,HashMap>();
        commandArgCounts = new HashMap<String,HashMap>();
        variables = new HashMap<String,String>();
        visualLines = new HashMap<Integer, String>();
        stops = new HashMap<String,String>();
        actors = new HashMap<Integer, Actor>();
        scenes = new HashMap<Integer, Scene>();
        flags = new HashMap<String, float[]>();
        sprites = new HashMap<String, GlRenderer.ShaderState>();
        // The built-in delay,set needs exactly 3 tokens, has no delay token of its own and runs
        // only in phase 0, where setWaitFrames reads tokens[2].
        registerCommand("delay", "set", new StringArrayPredicate() {
            @Override
            public boolean validate(String[] tokens) {
                return setWaitFrames( tokens );
            }
        }, new int[]{3,-1,0});
        // %c% lets a token contain a comma, because the line is split at commas before variables
        // are replaced.
        defineVariable("pi","3.14159265359");
        defineVariable("c",",");
    }

    private boolean resetCursor(){
        commandPos = 0;
        chapterIndex = -1;
        return true;
    }

    /**
     * Returns the text of the actor owning the scene, not the scene label; an out-of-range index
     * only shows a toast, and the lookup still goes ahead.
     */
    public String getChapterLabel(int index){
        if( index < 0){MathUtils.showToast("error: getChapterName <      0");}
        if( index >= scenes.size()){MathUtils.showToast("error: getChapterName > size()");}
        return actors.get( scenes.get(index).actorIndex ).text;
    }

    // Service
    public String expandVariable(String var){
        if( variables.containsKey("%"+var+"%") ){
            return variables.get("%"+var+"%");
        } else {
            return var;
        }
    }
    // Service
    public void registerCommand(String commandName, String operator, StringArrayPredicate callback, int[] argCounts ) {
        String name = commandName.replace( " ","");
        operator = operator.replace( " ","");
        if(commandHandlers.containsKey(name) == false) {
            commandHandlers.put(name, new HashMap<String, StringArrayPredicate>());
        }
        if( commandArgCounts.containsKey(name) ==false ){
            commandArgCounts.put(name, new HashMap<String, int[]>());
        }
        HashMap<String, StringArrayPredicate> map = commandHandlers.get(name);
        map.put(operator, callback);
        HashMap<String, int[]> countMap = commandArgCounts.get(name);
        countMap.put(operator, argCounts);
    }
    /**
     * Scenes are visited in ascending order and only an index still at -1 is set, so each actor
     * ends up with the first scene that uses it.
     */
    public boolean loadChapters( final Context context, String newScriptPath){
        scriptName = newScriptPath;
        loadScript( context, newScriptPath );
        for( int i = 0; i < scenes.size(); i++){
            int targetIndex = scenes.get(i).actorIndex;
            if( actors.get(targetIndex).index == -1 ){
                actors.get(targetIndex).index = i;
            }
        }
        return true;
    }

    /**
     * The key has spaces stripped, while visualLines records the name as passed; each define of a
     * "vis." name adds another entry, even for a name already recorded.
     */
    public boolean defineVariable(String name, String value){
        String varname = MathUtils.stripSpaces( name );
        variables.put("%"+varname+"%",value);
        if( name.contains("vis.") ){
            visualLines.put(visualLines.size(),name);
        }
        return true;
    }
    /**
     * Returns false without running when the pair is unknown, the token count differs from
     * argCounts[0] or the phase differs from argCounts[2].
     */
    public boolean runCommand(String commandName, String operator, String[] tokens, int phase){
        if( commandHandlers.containsKey(commandName) == false ) { return false; }
        HashMap operators = commandHandlers.get(commandName);
        if( operators.containsKey(operator) == false ) { return false; }// not print error - just not in this script
        StringArrayPredicate operation = (StringArrayPredicate)operators.get(operator);
        HashMap argCountsForCommand = commandArgCounts.get( commandName );
        int[] argCounts = (int[]) argCountsForCommand.get(operator);
        if( argCounts[0] != tokens.length ){ MathUtils.showToast("Error: Command <"+String.join(",", tokens) +"> to less tokens"); return false; }
        // Applied before the phase test, so a command carrying a delay token sets waitFrames in
        // both phases. The cast binds before the multiplication: "1.5" gives 1*10 = 10 calls.
        if( argCounts[1] != -1 ){
            waitFrames = (int)Float.parseFloat( MathUtils.stripSpaces( tokens[argCounts[1]] ) )*10;
        }
        if( phase != argCounts[2] ){return false;}
        return operation.validate( tokens );
    }
    /**
     * Tokens 2 and 3 are the name and text; actorIndex becomes the new key, so later scenes belong
     * to this actor.
     */
    public boolean addActor( String[] tokens ){
        actorIndex = actors.size();
        actors.put(actorIndex,new Actor(tokens[2], tokens[3]));
        return true;
    }
    /**
     * Returns {actor name, actor text, scene label, scene id}; chapterIndex must name a stored
     * scene, which it does not after resetCursor sets it to -1.
     */
    public String[] getCurrentInfo(){
        String label = scenes.get(chapterIndex).label;
        int sceneId = scenes.get(chapterIndex).sceneId;
        String authorText = actors.get(scenes.get(chapterIndex).actorIndex).text;
        String authorName =actors.get(scenes.get(chapterIndex).actorIndex).name;
        return new String[]{authorName, authorText, label, String.format("%d",sceneId) };
    }

    public int getChapterIndex(){
        return chapterIndex;
    }
    /**
     * Compares the space-stripped argument with names stored as given, and returns the actor's
     * first scene index rather than its key; -1 when nothing matches or the actor has no scene.
     */
    public int findActorIndex( String actrName ){
        for( int i = 0; i < actors.size(); i++){
            if( actors.get(i).name.equals(MathUtils.stripSpaces(actrName)) ){
                return actors.get(i).index;
            }
        }
        return -1;
    }
    public String getChapterName(int index){
        if( index < 0){MathUtils.showToast("error: getChapterName <      0");}
        if( index >= scenes.size()){MathUtils.showToast("error: getChapterName > size()");}
        return actors.get( scenes.get(index).actorIndex ).name;
    }
    public boolean setWaitFrames( String[] tokens ){
        // Same cast order as runCommand: "0.5" truncates to 0 and gives no wait, while "2" gives
        // 20 calls.
        waitFrames = (int)Float.parseFloat( MathUtils.stripSpaces( tokens[2]) )*10;
        return true;
    }

    /**
     * Clamps into the scene range, e.g. with 5 scenes 7 becomes 4 and -3 becomes 0, then puts the
     * cursor one past that scene's lineStart, clamped to the last command.
     */
    public int jumpToChapter(int index){
        int chapterCount = scenes.size();
        int commandsCount = commands.size();
        if( index < 0 ){ index = 0;}
        if( index >= chapterCount ){ index = chapterCount-1;}
        chapterIndex = index;
        commandPos =  scenes.get(index).lineStart +1;
        if( commandPos >= commandsCount){ commandPos = commandsCount-1;}
        // The next update runs this same command, since nextTokens hands out commandPos before
        // advancing it.
        commandIndex = commandPos;
        // A stop with the reason "buttonClick" is lifted by the jump; any other reason stays.
        clearStopReason("buttonClick");
        return chapterIndex;
    }
    public String getCommandText(){
        return commands.get(commandIndex).line;
    }

    /**
     * Only a matching reason is cleared, so a stop cannot be lifted under another reason.
     */
    public void clearStopReason(String reason){
        if(stopReason.equals(reason)){
            stopReason = "noStop";
        }
    }

    public boolean setActorFlagOn(String[] tokens){
        String name = tokens[3];
        InvoluteGearDrive.registerKeys( name, flags, new float[]{1});
        return true;
    }

    public int getSceneId(){
        return scenes.get(chapterIndex).sceneId;
    }

    /**
     * The first reason wins; later requests are ignored until it is cleared.
     */
    public void requestStop(String reason){
        if( stopReason.equals("noStop") ){ stopReason = reason;}
    }


    public boolean setActorFlagOff(String[] tokens){
        String name = tokens[3];
        InvoluteGearDrive.registerKeys( name, flags, new float[]{0});
        return true;
    }

    /**
     * Scene 0 always counts as a change of actor.
     */
    public boolean isActorChange(int sceneIndex){
        if( sceneIndex == 0 ){ return true; }
        return (scenes.get(sceneIndex).actorIndex != scenes.get(sceneIndex - 1).actorIndex);
    }

    /**
     * Always returns true, whether a command ran, was skipped or its handler failed.
     */
    public boolean update(){
        if( canRun() == false ){
            return true;
        }
        if( ready == false ){
            return true;
        }
        ready = false;
        String[] tokens = nextTokens();
        if( tokens.length < 2 ){
            ready = true;
            return true;
        }
        // A first token starting with ';' marks a command that is stored but never run.
        if( String.valueOf(tokens[0].charAt(0)).equals( ";")) {
            ready = true;
            return true;
        }
        runCommand(tokens[0], tokens[1], tokens, 0);
        ready = true;
        return true;
    }

    public boolean setTextStyle(String[] tokens){
        textMode = tokens[2];
        textColor = MathUtils.parseFloatList(tokens[3]);
        return true;
    }
    public HashMap<Integer,String> getVisualLines(){
        return visualLines;
    }
    /**
     * A fresh array is stored each time, so scenes that copied the map earlier keep their old
     * value.
     */
    public boolean setFlagOn(String[] tokens){
        flags.put( tokens[3], new float[]{1});
        return true;
    }
    public boolean setFlagOff(String[] tokens){
        flags.put( tokens[3], new float[]{0});
        return true;
    }


    public boolean setVariableFloat(String[] tokens){
        float value = MathUtils.parseDecimal( tokens[3] );
        // Float.toString stores text such as "2.0" for a value of 2.
        defineVariable( tokens[2], Float.toString( value ));
        return true;
    }
    public boolean setVariableInt(String[] tokens){
        // The cast truncates toward zero, so 2.9 becomes "2" and -2.9 becomes "-2".
        int value = (int)MathUtils.parseDecimal( tokens[3] );
        defineVariable( tokens[2], Integer.toString( value ));
        return true;
    }
    public boolean setVariableString(String[] tokens){
        defineVariable( tokens[2], tokens[3]);
        return true;
    }


    /**
     * Variables are applied in HashMap iteration order, so a value that itself contains another
     * %name% may or may not be expanded.
     */
    public void expandVariables(String[] tokens ){
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            for( int i = 0; i < tokens.length; i++) {
                tokens[i] = tokens[i].replace(key, value);
            }
        }
    }


    /**
     * Only the exact text "true" turns it on; "TRUE" leaves it off.
     */
    public boolean setSkipMode(String[] tokens){
        skipMode = false;
        if( tokens[2].equals("true")){
            skipMode = true;
        }
        return true;
    }

    public boolean setPosition(String[] tokens){
        position = MathUtils.parsePoint( tokens[3], position );
        return true;
    }

    /**
     * tokens[2] is the label and the first integer of tokens[3] the scene id; lineStart takes the
     * current lineCount, which jumpToChapter uses to start just past that command.
     */
    public boolean addScene(String[] tokens){
        int index = scenes.size();
        Scene scene = new Scene(index, tokens[2] );
        scene.sceneId = MathUtils.parseIntList(tokens[3])[0];
        scene.scale = speed;
        scene.lineStart = lineCount;
        scene.actorIndex = actorIndex;
        scene.textMode = textMode;
        // The array is shared; earlier scenes keep their size because setSceneSize stores a new
        // array instead of changing this one.
        scene.size = sceneSize;
        scene.textColor = MathUtils.copyFloats( textColor );
        scene.position = MathUtils.copyFloats( position );
        scene.skipMode = skipMode;
        // putAll copies the entries, while the arrays and states they point to stay shared with
        // the engine's maps.
        scene.sprites.putAll( sprites );
        scene.flags.putAll( flags );
        scenes.put(index, scene);
        return true;
    }

    public boolean setSceneSize(String[] tokens){
        sceneSize = new String[]{ tokens[2], tokens[3] };
        return true;
    }
    /**
     * The renderer is built from all tokens, and only its state is kept, under the space-stripped
     * name; a repeated name replaces the earlier sprite.
     */
    public boolean addSprite(String[] tokens){
        String key = MathUtils.stripSpaces( tokens[2] );
        GlRenderer glRenderer = new GlRenderer( tokens );
        sprites.put(key,glRenderer.state );
        return true;
    }

    /**
     * Tokens are expanded once when built, so a variable is only replaced if it is defined when
     * the line is read, and later changes do not reach loaded commands.
     */
    class Command{
        String line;
        String[] tokens;
        public Command(String commandStr ){
            line = commandStr;
            tokens = commandStr.split(",");
            // Only the command and operator lose their spaces; later tokens keep theirs for the
            // handlers.
            tokens[0] = tokens[0].replace(" ","");
            tokens[1] = tokens[1].replace(" ","");
            expandVariables( tokens );
            String command = tokens[0];
            String operator = tokens[1];
            if( commandHandlers.containsKey(command) ) {
                if (commandHandlers.get(command).containsKey(operator) == false) {
                    // No operator registered for this command
                } else {
                    HashMap argCountsList = commandArgCounts.get(command);
                    int[] argCounts = (int[]) argCountsList.get(operator);
                    // A malformed count entry only shows a toast; runCommand is still called with
                    // phase 1.
                    if (argCounts.length != 3 ) { MathUtils.showToast("Error in command: "+command+","+operator ); }
                    runCommand(command, operator, tokens, 1);
                }
            }
        }

    }



    public class Actor{
        public String name;
        public String text;
        /**
         * Stays -1 until loadChapters assigns the first scene that uses this actor.
         */
        public int index = -1;
        public Actor( final String charName,  final String charText ){
            name = charName;
            text = charText;
        }
    }
    /**
     * Defaults match the engine's starting settings, e.g. size {"200","1.0"} and text mode
     * "standard".
     */
    public class Scene{
        public String label = "noLabel";
        public int sceneId = -1;
        public float scale = 1;
        public int lineStart = 0;
        public int actorIndex = 0;
        public int index = 0;
        public String textMode = "standard";
        public float[] textColor;
        public float[] position;
        public HashMap<String,float[]> flags = new HashMap<String, float[]>();
        public HashMap<String,GlRenderer.ShaderState> sprites = new HashMap<String, GlRenderer.ShaderState>();
        public boolean skipMode = false;
        public String[] size = new String[]{"200","1.0"};
        public Scene( int index, String label ){
            this.index = index;
            this.label = label;
        }
    }
}
