/*
 * Renders a scene of named models for a GLSurfaceView and holds the camera that views them. Setup
 * methods take token arrays whose model name sits at index 2; each builds a model of one kind,
 * keeps it in a typed map and registers it into models, and scheduleModel then queues a name for
 * drawing. Each frame, drawFrame advances the timer and the angle, spin and progress values, lets
 * updateCamera clear the buffers and rebuild the view and projection matrices, then draws every
 * entry of lights and updates each queued model in queue order. Shader programs and textures are
 * made again on each surface change, and cameraState is shared by the camera code, getState and
 * cameraTween.
 */
package elvario.android.gearView;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.widget.ProgressBar;

import app.chart.BoundingBox;
import app.chart.ChartView;
import app.chart.ColorPalette;
import app.chart.FrameTimer;
import app.chart.LabelTable;
import app.chart.MathUtils;
import app.chart.ParamCurve;
import app.chart.RawResources;
import app.chart.ShaderHelper;
import app.chart.TableBar;
import app.chart.Tween;
import app.chart.ValueTable;

import app.beam.BeamBendView;
import app.beam.BeamDesigner;
import app.beam.InvoluteGearDrive;
import app.beam.ScrewView;
import app.beam.SmithChart;

import app.jalvalio.GearGeometry;
import app.jalvalio.GearWheel;
import app.jalvalio.GlRenderer;
import app.jalvalio.PencilModel;
import app.jalvalio.RackModel;
import app.jalvalio.Scene;
import app.jalvalio.SphereModel;
import app.jalvalio.StlModel;
import app.jalvalio.TextureManager;

import com.elvario.android.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SceneRenderer implements GLSurfaceView.Renderer
{
    /**
     * Used to read raw resources and to build models, and also stored in MathUtils.appContext by
     * the constructor.
     */
    Context context;

    TextureManager textureManager;
    BoundingBox sceneBounds;
    FrameTimer timer;

    /**
     * Filled by loadShaders and handed whole to every light draw and model update.
     */
    int[] shaderPrograms;
    /**
     * Set in onSurfaceChanged; width divided by height is the aspect ratio of the projection.
     */
    int viewWidth;
    int viewHeight;

    /**
     * Rebuilt by updateCamera each frame and then multiplied by modelMatrix, so lights and models
     * receive the view with the accumulated scene rotation already in it.
     */
    public float[] viewMatrix = new float[16];
    public float[] projectionMatrix = new float[16];
    public float[] rotationMatrix = new float[16];
    /**
     * Accumulates scene rotation across frames: it starts as identity and updateCamera multiplies
     * each frame's rotation onto its left.
     */
    public float[] modelMatrix = new float[16];
    /**
     * Replaced as a whole array by setAmbientLight and passed to every scheduled model.
     */
    public float[] ambientColor = new float[]{1.0f, 1.0f, 1.0f, 0.0f};

    /**
     * Slots 0 and 1 move eye and target together in x and y, slots 3 to 5 hold a pending rotation
     * in degrees about x, y and z, slot 6 is the zoom that divides the field of view, slot 7 is
     * the rate factor; slot 2 is only copied out by getState.
     */
    public float[] cameraState = new float[8];
    public Tween cameraTween = new Tween();
    /**
     * Runs from 0 to 1 and feeds the alpha of the first progress bar while fadingIn is set.
     */
    public Tween fadeTween = new Tween(new float[]{0.0f}, new float[]{1.0f}, 100, "F1");

    /**
     * Holds every registered scene by name; scheduling, export and the setModel methods all look
     * names up here.
     */
    public HashMap<String,Scene> models = new HashMap<String,Scene>();
    public HashMap<String,GlRenderer> lights = new HashMap<String,GlRenderer>();
    public HashMap<String,GearWheel> pinions = new HashMap<String,GearWheel>();
    public HashMap<String,StlModel> stlModels = new HashMap<String,StlModel>();
    public HashMap<String,RackModel> racks = new HashMap<String,RackModel>();
    public HashMap<String,PencilModel> pencils = new HashMap<String,PencilModel>();
    public HashMap<String,SphereModel> spheres = new HashMap<String,SphereModel>();
    public HashMap<String,RackModel> flatRacks = new HashMap<String,RackModel>();

    public HashMap<String,InvoluteGearDrive> gearSets = new HashMap<String,InvoluteGearDrive>();
    public HashMap<String,SmithChart> smithCharts = new HashMap<String,SmithChart>();
    public HashMap<String,ScrewView> screwViews = new HashMap<String,ScrewView>();
    public HashMap<String,BeamDesigner> beamDesigners = new HashMap<String, BeamDesigner>();
    public HashMap<String,BeamBendView> beamBendViews = new HashMap<String, BeamBendView>();

    /**
     * Used as an ordered list: keys are dense indexes starting at 0.
     */
    public HashMap<Integer,String> scheduleSet = new HashMap<Integer, String>();
    ParamCurve motionCurve;
    long startTime = System.currentTimeMillis();
    /**
     * Accumulated phase that motionCurve turns into progress each frame.
     */
    float angle = 0f;
    public float progress = 0f;
    /**
     * Grows by speedFactor times 18 per second of frame time, whatever the model motion does; with
     * speedFactor 1 and a 0.02 s frame it gains 0.36.
     */
    float spin = 0f;
    float speedFactor = 1.0f;
    public boolean fadingIn = true;
    ProgressBar[] progressBars;
    ValueTable[] tables;
    ChartView[] charts;

    /**
     * Only params[0] is read from params, so it must hold at least one value.
     */
    public SceneRenderer(Context context, float[] params, ProgressBar[] progressBars, ValueTable[] tables, ChartView[] charts)
    {
        new ShaderHelper();
        this.tables = tables;
        this.charts = charts;
        // The speed label starts at the same 1.0 that speedFactor starts at.
        LabelTable.putLabel("speed", "1.0");
        float initialSpeed = params[0];
        this.motionCurve = new ParamCurve("standard", new float[]{1,0,1,0});
        this.progressBars = progressBars;
        // Zoom 1 gives the base 50 degree field of view in updateCamera, and rate 1 lets drawFrame
        // run at its base speed.
        cameraState[6] = 1f;
        cameraState[7] = 1;
        this.context = context;
        MathUtils.appContext = context;
        this.timer = new FrameTimer();
        this.sceneBounds = new BoundingBox();
        this.textureManager = new TextureManager(context);
        loadShaders();
        // modelMatrix must start as identity because updateCamera only ever multiplies onto it.
        Matrix.setIdentityM(modelMatrix,0);
    }

    /**
     * Reads both shader sources from raw resources, compiles each and links them, listing the
     * three vertex attribute names in the order position, normal, texture coordinates.
     */
    private int createShaderProgram(int vertexResId,int fragmentResId)
    {
        String vertexShader = RawResources.readRawText(context,vertexResId);
        String fragmentShader = RawResources.readRawText(context,fragmentResId);
        int vShad = ShaderHelper.compileShader(GLES20.GL_VERTEX_SHADER,vertexShader);
        int fShad = ShaderHelper.compileShader(GLES20.GL_FRAGMENT_SHADER,fragmentShader);
        return(ShaderHelper.linkProgram(vShad,fShad,(new String[]{"a_Position","a_Normal","a_TexCoordinates"})));
    }

    /**
     * Needs a current GL context and a loaded shaderPrograms array, so it runs from onDrawFrame
     * after onSurfaceChanged.
     */
    private void drawFrame(int[] glPrograms)
    {
        this.timer.tick();
        // Seconds since construction, used as absolute time by model updates, while tick below is
        // the length of this frame in seconds.
        float t = 0.001f*(System.currentTimeMillis()-startTime);
        float tick = this.timer.elapsed/1000f;
        // The two constants divide to 6, so with the factor 3 the rate is 18 per second per unit
        // of u; u of 1 and a 0.02 s frame give angleV 0.36.
        float u = cameraState[7];
        // rpm converted to degrees per second, scaled by the frame time
        float angleV = u*3f*0.10471976f/0.017453292f*tick;
        float[] alpha = MathUtils.defaultCurve.getCurrent();
        // The motion phase turns against the curve value: alpha[0] of 1, u of 1 and omega of 2
        // give w of -2, so angle falls by 0.72 over a 0.02 s frame.
        float w = -alpha[0]*u*MathUtils.omega;
        angle += w*3f*0.10471976f/0.017453292f*tick;
        spin += tick*(speedFactor*3f*0.10471976f/0.017453292f);
        if(fadingIn) {
            if(!fadeTween.isFinished()) {
                // Alpha is clamped to 0 to 1 while the fade tween runs. After it finishes, the
                // bar keeps its last alpha.
                progressBars[0].setAlpha(MathUtils.clampFloat(0,fadeTween.getCurrent()[0],1f));
            }
        }
        // progress is taken after angle moves, so models receive this frame's value.
        progress = motionCurve.evaluate(angle);
        // updateCamera clears colour and depth buffers, so it has to run before anything draws.
        updateCamera(new float[]{0f, 0f, angleV});
        // All gear states are advanced in a separate loop, so every state has moved on before any
        // gear draws.
        for(Map.Entry<String,GlRenderer> light: lights.entrySet())
        {
            light.getValue().state.applyValues();
        }
        for(Map.Entry<String,GlRenderer> light: lights.entrySet())
        {
            light.getValue().draw(viewMatrix, projectionMatrix, spin, glPrograms);
        }
        int count = scheduleSet.size();
        // scheduleSet keys run from 0 to size-1 in the order scheduleModel added them. Every key
        // must name an entry of models, or get returns null here.
        for(int i = 0; i < count; i++)
        {
            models.get(scheduleSet.get(i)).update(viewMatrix,projectionMatrix,ambientColor,lights,progress,t,glPrograms);
        }
    }
    
    /**
     * Builds modelMatrix from scratch as rotation about x, then y, then z, reading three degree
     * values from angles starting at offset; rotateM post-multiplies, so a vertex is turned about
     * z first.
     */
    private boolean applyRotation(int offset, float[] angles)
    {
        Matrix.setIdentityM(modelMatrix,0);
        Matrix.rotateM(modelMatrix,0,angles[offset + 0],1.0f,0.0f,0.0f);
        Matrix.rotateM(modelMatrix,0,angles[offset + 1],0.0f,1.0f,0.0f);
        Matrix.rotateM(modelMatrix,0,angles[offset + 2],0.0f,0.0f,1.0f);
        return(true);
    }
    /**
     * Puts the phase u in the last of six slots and zeros elsewhere; each named set gets this, and
     * default entries get ZeroRamp, which keeps all six at zero.
     */
    class LinearRamp implements Scene.SampleFunction {
        @Override
        public float[] sample(float u, float r) {
            return new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, u};
        }
    }
    class ZeroRamp implements Scene.SampleFunction {
        @Override
        public float[] sample(float u, float r) {
            return new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0f};
        }
    }
    /**
     * When gearSets is not empty it needs an entry named gs1, whose pinion tooth count sets the
     * tooth angle: 20 teeth give 18 degrees. The new angle comes back from motionCurve.setMode.
     */
    public void updateMotion(String style,float[] set,int n)
    {
        int c = gearSets.size();
        if(c==0) {return;}
        String motionSetName = "gs1";
        float toothAngle = 360f/gearSets.get(motionSetName).pinionTeeth;
        this.angle = this.motionCurve.setMode(style,set,n,angle,this.progress,toothAngle);
    }
    /**
     * Passes the same array to each queued model in order; a name queued twice receives it twice.
     */
    public void applyMatrix(float[] m)
    {
        int count = scheduleSet.size();
        for(int i = 0; i < count; i++)
        {
            models.get(scheduleSet.get(i)).setOffsets(m);
        }
    }
    public void rotateModels(float[] angles)
    {
        int count = scheduleSet.size();
        for(int i = 0; i < count; i++)
        {
            models.get(scheduleSet.get(i)).setAngles(angles);
        }
    }
    public boolean loadShaders()
    {   
        // Drawing code receives this array by index: 0 is textured, 1 is coloured, 2 is lines, 3
        // is points. Keep that order.
        // Programs of an earlier surface change in this context are deleted before new ones are made.
        if (this.shaderPrograms != null) for (int program : this.shaderPrograms) GLES20.glDeleteProgram(program);
        // Four slots, matching the four programs made below.
        this.shaderPrograms = new int[4];
        this.shaderPrograms[0] = createShaderProgram(R.raw.vertex_shader_01_tex,R.raw.fragment_shader_01_tex);
        this.shaderPrograms[1] = createShaderProgram(R.raw.vertex_shader_01_col,R.raw.fragment_shader_01_col);
        this.shaderPrograms[2] = createShaderProgram(R.raw.line_vertex_shader,R.raw.line_fragment_shader);
        this.shaderPrograms[3] = createShaderProgram(R.raw.point_vertex_shader,R.raw.point_fragment_shader);
        return(true);
    }
    /**
     * Spaces are removed from the name before the lookup, so a name with stray spaces still finds
     * its model.
     */
    public boolean scheduleModel(String modelName)
    {
        String name = MathUtils.stripSpaces(modelName);
        if(models.containsKey(name))
        {
            // Using the current size as key keeps the keys dense from 0; the same name can be
            // queued more than once and is then drawn more than once per frame.
            this.scheduleSet.put(this.scheduleSet.size(),name);
            return(true);
        }
        MathUtils.showToast("Warning: plotSceduleSet: modelName <" + modelName + "> nicht vorhanden");
        return(false);
    }
    /**
     * Token layout: 2 name, 3 size, 4 STL file, 5 angle list, 6 colour key, which goes on as
     * given.
     */
    public boolean addStlSet(String[] toks)
    {
        String localName = MathUtils.stripSpaces(toks[2]);
        String stlFileName = MathUtils.stripSpaces(toks[4]);
        float xSize = MathUtils.parseFloatOr(toks[3],1f);
        float[] angles = MathUtils.parseFloatList(toks[5]);
        StlModel element = new StlModel(localName,context,xSize,stlFileName,angles,new LinearRamp(),toks[6],new float[]{0f,0f,1f,0f},tables);
        // The key is the name with spaces removed, while the rack, pinion and other add methods
        // key by the raw toks[2].
        this.stlModels.put(MathUtils.stripSpaces(toks[2]),element);
        this.stlModels.get(MathUtils.stripSpaces(toks[2])).register(models);
        return(true);
    }
    /**
     * Token 4 describes the gear geometry here, and the rest follow the layout of addStlSet.
     */
    public boolean addRackSet(String[] toks)
    {
        this.racks.put(toks[2],new RackModel(toks[2],context,MathUtils.parseFloatOr(toks[3],1f),new GearGeometry(toks[4]),MathUtils.parseFloatList(toks[5]),new LinearRamp(),toks[6],new float[]{1f,0f,1f,0f}));
        this.racks.get(toks[2]).register(models);
        return(true);
    }

    /**
     * The model name is token 3 here, not 2; an unknown name only shows an error toast and the
     * method still returns true.
     */
    public boolean exportStl(File exportDir,String[] toks)
    {
        MathUtils.showToast("exporting stlModel: <" + toks[3] + ">");
        if(this.models.containsKey(toks[3]))
        {
            this.models.get(toks[3]).mesh.exportStl(exportDir,toks);
        }
        if(!this.models.containsKey(toks[3]))
        {
            MathUtils.showToast("Error: modelWriteStl => modell unknown <" + toks[3] + ">");
        }
        return(true);
    }
    /**
     * Unlike the gear sets, tokens 4 and 5 are both float lists, and the view also receives the
     * tables, charts and actions.
     */
    public boolean addScrewView(String[] toks,TableBar[] actions)
    {
        this.screwViews.put(toks[2],new ScrewView(toks[2],context,MathUtils.parseFloatOr(toks[3],1f),MathUtils.parseFloatList(toks[4]),MathUtils.parseFloatList(toks[5]),toks[6],new float[]{1f,0f,1f,0f},tables,charts,actions));
        this.screwViews.get(toks[2]).register(models);
        return(true);
    }
    public boolean addBeamBendView(String[] toks,TableBar[] actions)
    {
        this.beamBendViews.put(toks[2],new BeamBendView(toks[2],context,MathUtils.parseFloatOr(toks[3],1f),MathUtils.parseFloatList(toks[4]),MathUtils.parseFloatList(toks[5]),toks[6],new float[]{1f,0f,1f,0f},tables,charts,actions));
        this.beamBendViews.get(toks[2]).register(models);
        return(true);
    }

    public boolean addSmithChart(String[] toks,TableBar[] actions)
    {
        this.smithCharts.put(toks[2],new SmithChart(toks[2],context,MathUtils.parseFloatOr(toks[3],1f),MathUtils.parseFloatList(toks[4]),MathUtils.parseFloatList(toks[5]),toks[6],new float[]{1f,0f,1f,0f},tables,charts,actions));
        this.smithCharts.get(toks[2]).register(models);
        return(true);
    }

    public boolean addPencilSet(String[] toks)
    {
        this.pencils.put(toks[2],new PencilModel(toks[2],context,MathUtils.parseFloatOr(toks[3],1f), MathUtils.parseFloatList(toks[4]), MathUtils.parseFloatList(toks[5]),new LinearRamp(),toks[6],new float[]{1f, 0f, 1f, 0f}));
        this.pencils.get(toks[2]).register(models);
        return (true);
    }
    public boolean addSphereSet(String[] toks)
    {
        this.spheres.put(toks[2],new SphereModel(toks[2],context,MathUtils.parseFloatOr(toks[3],1f),MathUtils.parseFloatList(toks[4]),MathUtils.parseFloatList(toks[5]),new LinearRamp(),toks[6],new float[]{1f,0f,1f,0f},tables,true));
        this.spheres.get(toks[2]).register(models);
        return(true);
    }
    public boolean addDefaultPencil(String[] toks)
    {
        // Default entries are never passed to register(models), so scheduleModel and the
        // setModel methods do not find them.
        this.pencils.put("default",new PencilModel("default",context,MathUtils.parseFloatOr(toks[2],1f),new float[]{10f,40f,6f},new float[]{0f,0f,0f,0f,0f,0f},new ZeroRamp(),"c1:    pencilRed",new float[]{1f,0f,1f,0f}));
        return(true);
    }
      /**
       * The gs1 entry that updateMotion reads comes from a call here with that name at token 2.
       */
      public boolean addGearDrive(String[] toks,TableBar[] actions)
  {
       this.gearSets.put(toks[2],new InvoluteGearDrive(toks[2],context,MathUtils.parseFloatOr(toks[3],1f),MathUtils.parseFloatList(toks[4]),MathUtils.parseFloatList(toks[5]),toks[6],new float[]{1f,0f,1f,0f},tables,charts,actions));
        this.gearSets.get(toks[2]).register(models);
       return(true);
	}
   
    /**
     * For the default entries the size is token 2, one place earlier than in the named add
     * methods.
     */
    public boolean addDefaultStl(String[] toks)
    {
        float xSize = MathUtils.parseFloatOr(toks[2],1f);
        this.stlModels.put("default",new StlModel("default",context,xSize,"stlModels/cube.txt",new float[]{0f,0f,0f,0f,0f,0f},new ZeroRamp(),"c1:  stlModelRed",new float[]{1f,0f,1f,0f},tables));
        return(true);
    }
    public boolean addDefaultRack(String[] toks)
    {
        float xSize = MathUtils.parseFloatOr(toks[2],1f);
        this.racks.put("default",new RackModel("default",context,xSize,new GearGeometry(),new float[]{0f,0f,0f,0f,0f,0f},new ZeroRamp(),"c1:  rackDefault",new float[]{1f,0f,1f,0f}));
        return(true);
    }
    public boolean addDefaultPinion(String[] toks)
    {
        float xSize = MathUtils.parseFloatOr(toks[2],1f);
        float[] o = new float[]{0f,0f,0f,0f,0f,0f};
        pinions.put("default",new GearWheel("default",context,xSize,new GearGeometry(),o,new ZeroRamp(),"c1:pinionDefault",new float[]{1f,0f,1f,0f},tables,charts,true));
        return(true);
    }
    public boolean addDefaultFlatRack(String[] toks)
    {
        float xSize = MathUtils.parseFloatOr(toks[2],1f);
        flatRacks.put("default",new RackModel("default",context,xSize,new GearGeometry(),new float[]{0f,0f,0f,0f,0f,0f},new ZeroRamp(),"c1:  rackDefault",new float[]{1f,0f,1f,0f}));
        return(true);
    }
    public boolean addBeamDesigner(String[] toks,TableBar[] actions)
    {
       this.beamDesigners.put(toks[2],new BeamDesigner(toks[2],context,MathUtils.parseFloatOr(toks[3],1f),MathUtils.parseFloatList(toks[4]),MathUtils.parseFloatList(toks[5]),toks[6],new float[]{1f,0f,1f,0f},tables,charts,actions));
       this.beamDesigners.get(toks[2]).register(models);
       return(true);
    }
    /**
     * The sphere shape list is fixed as radius 2, size 4 and 8; only the scale comes from toks[2].
     */
    public boolean addDefaultSphere(String[] toks)
   {
        float radius = 2f;
        float size = 4f;
        this.spheres.put("default",new SphereModel("default",context,MathUtils.parseFloatOr(toks[2],1f),new float[]{radius, size, 8f},new float[]{0f,0f,0f,0f,0f,0f},new ZeroRamp(),"c1:sphereDefault",new float[]{1f,0f,1f,0f},tables,true));
        return(true);
   }
    /**
     * Same token layout as addRackSet; the pinion also receives tables and charts, and its last
     * flag is true.
     */
    public boolean addPinionSet(String[] toks)
    {
        this.pinions.put(toks[2],new GearWheel(toks[2],context,MathUtils.parseFloatOr(toks[3],1f),new GearGeometry(toks[4]),MathUtils.parseFloatList(toks[5]),new LinearRamp(),toks[6],new float[]{1f,0f,1f,0f},tables,charts,true));
        this.pinions.get(toks[2]).register(models);
        return(true);
    }
    public boolean addFlatRackSet(String[] toks)
    {
        this.flatRacks.put(toks[2],new RackModel(toks[2],context,MathUtils.parseFloatOr(toks[3],1f),new GearGeometry(toks[4]),MathUtils.parseFloatList(toks[5]),new LinearRamp(),toks[6],new float[]{1f,0f,1f,0f}));
        this.flatRacks.get(toks[2]).register(models);
        return(true);
    }
    /**
     * Only the first colour of the set named by token 2 is kept.
     */
    public boolean setAmbientLight(String[] toks)
    {
        this.ambientColor = ColorPalette.getColorSet(toks[2])[0];
        return(true);
    }
    /**
     * Token 3 is parsed as a float list and given to setTint; an unknown name is skipped and the
     * result is still true.
     */
    public boolean setModelValue(String[] toks)
    {
        if(this.models.containsKey(MathUtils.stripSpaces(toks[2]))) {
            models.get(MathUtils.stripSpaces(toks[2])).setTint(MathUtils.parseFloatList(MathUtils.stripSpaces(toks[3])));
        }
        return(true);
    }
    /**
     * Unlike setModelValue, the name is looked up without removing spaces; the answer is the
     * result of setLevel(0f).
     */
    public boolean isModelReady(String[] toks)
    {
        // An unknown name is ignored and returns true, as in setModelValue.
        if(!this.models.containsKey(toks[2])) return(true);
        return(models.get(toks[2]).setLevel(0f));
    }
    /**
     * Looks the name up unstripped and returns the model's isShowing result, or true for an
     * unknown name.
     */
    public boolean isModelMoving(String[] toks)
    {
        if(!this.models.containsKey(toks[2])) return(true);
        return(models.get(toks[2]).isShowing());
    }

    /**
     * Token 3 names the function and token 4 is its parameter list, both with spaces removed.
     */
    public boolean setModelTransform(String[] toks)
    {
        if(this.models.containsKey(MathUtils.stripSpaces(toks[2]))) {
            models.get(MathUtils.stripSpaces(toks[2])).setFunction(MathUtils.stripSpaces(toks[3]), MathUtils.parseFloatList(MathUtils.stripSpaces(toks[4])));
        }
        return(true);
    }
    /**
     * Token 3, without spaces, is passed to loadConfig of the named model.
     */
    public boolean setModelOption(String[] toks)
    {
        if(this.models.containsKey(MathUtils.stripSpaces(toks[2]))) {
            models.get(MathUtils.stripSpaces(toks[2])).loadConfig(MathUtils.stripSpaces(toks[3]));
        }
        return(true);
    }
    /**
     * Returns a new seven-value array, so callers can keep it without seeing later camera changes.
     */
    public float[] getState()
    {
        float[] joinedState = new float[]{0f,0f,0f,0f,0f,0f,0f};
        // Only the first seven camera slots are copied; slot 7, the rate factor used in drawFrame,
        // is left out. updateCamera clears slots 3 to 5 every frame before this reads them.
        for(int u = 0; u < 7; u++)
        {
            joinedState[u] = cameraState[u];
        }
        // Offset 3 lines up with the rotation slots that applyRotation reads, and the angles come
        // from the accumulated modelMatrix.
        MathUtils.findRotationAngles(modelMatrix,3,joinedState);
        return(joinedState);
    }
    /**
     * Seven values give six slashes, for example 1.0000/0.0000/0.0000/0.0000/0.0000/0.0000/1.0000.
     */
    public String getStateString()
    {
        float[] uState = getState();
        String buf = "";
        for(int k = 0; k < uState.length-1; k++)
        {
            buf += String.format("%.4f/",uState[k]);
        }
        buf += String.format("%.4f",uState[uState.length-1]);
        // String.format follows the default locale, which may write a comma as decimal mark; this
        // turns it back into a point.
        buf = buf.replace(",",".");
        return(buf);
    }
    /**
     * The box from token 2 sets the eye distance and far plane that updateCamera reads every
     * frame.
     */
    public boolean setZoomPath(String[] toks)
    {
        float[] bounds = MathUtils.parseFloatList(toks[2]);
        sceneBounds = new BoundingBox(bounds);
        return(true);
    }
    /**
     * Besides building the matrices it clears the colour and depth buffers; the argument s is not
     * read.
     */
    public void updateCamera(float[] s)
    {
        int mask = GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT;
        GLES20.glClear(mask);
        float diagonal = sceneBounds.getDiagonal();
        float z = 1f/cameraState[6];
        // The eye sits at height diagonal above the point at cameraState 0 and 1 and looks
        // straight down the negative z axis, with y as up.
        Matrix.setLookAtM(viewMatrix,0,cameraState[0],cameraState[1],sceneBounds.getDiagonal(),cameraState[0],cameraState[1],-1f,0f,1f,0f);
        // Zoom divides the field of view: cameraState[6] of 2 gives 25 degrees; the far plane is
        // four diagonals away, the near plane at 1.
        MathUtils.setPerspectiveMatrix(projectionMatrix,50f*z,1f,4f*diagonal,(float)this.viewWidth/this.viewHeight);
        Matrix.setIdentityM(rotationMatrix,0);
        Matrix.rotateM(rotationMatrix,0,cameraState[3],1.0f,0.0f,0.0f);
        Matrix.rotateM(rotationMatrix,0,cameraState[4],0.0f,1.0f,0.0f);
        Matrix.rotateM(rotationMatrix,0,cameraState[5],0.0f,0.0f,1.0f);
        if(!cameraTween.isFinished())
        {
           // While the tween runs, cameraState is replaced by its current values and modelMatrix
           // is rebuilt absolutely from slots 3 to 5. This discards the incremental rotation built
           // above.
           cameraState = cameraTween.getCurrent();
           applyRotation(3,cameraState);
        }
        // rotation offsets are applied once and then cleared
        cameraState[3] = 0f;
        cameraState[4] = 0f;
        cameraState[5] = 0f;
        // Android's multiplyMM must not write into an array it reads, hence the clones;
        // left-multiplying applies this frame's rotation on top of all earlier ones.
        Matrix.multiplyMM(modelMatrix,0,rotationMatrix,0,modelMatrix.clone(),0);
        Matrix.multiplyMM(viewMatrix,0,viewMatrix.clone(),0,modelMatrix,0);
    }  
    /**
     * Nothing is made here; shaders and textures are created in onSurfaceChanged, which
     * GLSurfaceView calls after the surface is created.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    }
    @Override 
    public void onDrawFrame(GL10 gl) 
    {
        // Called on the GL thread for every frame with the programs made by the most recent
        // loadShaders.
        drawFrame(this.shaderPrograms);
    }
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) 
    {
        this.viewWidth = width;
        this.viewHeight = height;
        // GL programs and textures belong to the current GL context, so they are created again on
        // every surface change. Each call deletes the programs it replaces.
        loadShaders();
        this.textureManager.loadTextures();
    }
}
