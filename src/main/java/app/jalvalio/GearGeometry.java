/*
 * Computes involute tooth geometry for a gear from its module, tooth count, face width, helix
 * angle and profile shift, and turns that geometry into vertex data for rendering. Every
 * constructor goes through initFromModule, which picks a root diameter, a requested tip diameter
 * and the topLand diameter, then calls setParameters. setParameters derives the pitch, base and
 * flank-meeting diameters, then fills profileCurve (involute points) and then flankCurve (root
 * fillet points); the fillet is aligned to the first involute angle, so this order matters. Each
 * build* method follows one three-pass protocol driven by phase: count draws, measure vertex
 * totals through Scene.buildDrawTable, then append positions, normals and texture values, often
 * reading arrays from a passed GearGeometry g. buildRackProfile returns the matching rack outline
 * as plain point arrays.
 */
package app.jalvalio;

import app.chart.MathUtils;
import app.chart.VectorMath;

/**
 * Angles are radians, and the builders place points with sine for x and cosine for y, so angle 0
 * points along +y. The profile arrays hold radii, while the scalar fields hold diameters.
 */
public class GearGeometry {

    /**
     * profilePointCount and sampleCount are each used as divisors after subtracting one, so they
     * need to be at least 2. segmentCount needs at least 2 in buildFaceSurface and
     * buildBottomSurface.
     */
    public int profilePointCount, helixSegmentCount, sampleCount, segmentCount, toothCount;
    /**
     * pressureAngle, helixAngle and transversePressureAngle are in radians, and the token
     * constructor converts from degrees. rootFactor sets the rack depth below the pitch line in
     * buildRackProfile.
     */
    public float module, pressureAngle, helixAngle, pitchDiameter, baseDiameter, faceWidth, rootFactor, transversePressureAngle;
    /**
     * minDiameter and maxDiameter bound the involute span that computeProfile samples;
     * limitDiameter is the ceiling both are clamped to.
     */
    public float profileShift, minDiameter, maxDiameter, limitDiameter;

    /**
     * Each gear has its own flag. setParameters writes it, and computeProfile and the side-surface
     * builders read it.
     */
    public boolean undercut;
    public static float power(float a, float b) { return (float) Math.pow(a, b); }
    public static float sine(float x) { return (float) Math.sin(x); }
    public static float cosine(float x) { return (float) Math.cos(x); }
    public static float arcTangent(float x) { return (float) Math.atan(x); }
    public static float tangent(float x) { return (float) Math.tan(x); }
    /**
     * inv(x) = tan x − x, the polar angle gained along an involute at pressure angle x.
     */
    public static float involute(float x) { return tangent(x) - x; }
    /**
     * Clamping stops rounding that pushes a ratio slightly past ±1 from producing NaN; a ratio of
     * 1 or more gives 0.
     */
    public static float safeAcos(float x) { return (float) Math.acos(MathUtils.clampFloat(-1.0f, x, 1.0f)); }
    
    /**
     * Solves tan r − r = x for r. The start value uses inv(r) ≈ r³/3 for small r, so r ≈
     * (3x)^(1/3), trimmed by 0.4x. Example: x ≈ 0.1357 starts near 0.687 and reaches about 0.692
     * after the first step.
     */
    public static float inverseInvolute(float x){
    //NEWTON-RAPHSON SOLUTION OF CUBE ROOT FOR INITIAL VALUE WITH 2 ITERATIONS
        float root;
        root = (float)Math.pow(3.0*x, 0.3333333333333333) - 0.4f*x;
        // Newton step: the derivative of tan r − r is tan² r, so the step is (x − inv(r))/tan² r.
        for(int i=0; i<2; i++){root+= (x - tangent(root) + root)/(power(tangent(root),2));}
        return root;
    }
    
    /**
     * arcLength is the tooth's arc thickness on the pitch circle. The builders read topLand as the
     * inner diameter of the end faces, and bottomLand only sets the rack base height.
     */
    public float transverseModule, circularPitch, arcLength, topLand, bottomLand;
    /**
     * Defaults are 13 teeth, module 1, face width 8, straight teeth, no shift and bottomLand 4.
     */
    public GearGeometry(){initFromModule(13, 1.0f, 8.0f, 0.0f, 0.0f, 4.0f);}

    public GearGeometry(int toothCount, float module, float faceWidth, float helixAngle, float profileShift, float bottomLand){
        initFromModule(toothCount, module, faceWidth, helixAngle, profileShift, bottomLand);
    }

//INITIALIZE HELICAL GEAR
    public void setParameters(int helixSegmentCount, int profilePointCount, int sampleCount, int segmentCount, float module, float pressureAngle, float helixAngle, float faceWidth, float rootFactor, float profileShift, int toothCount, float minDiameter, float maxDiameter, float rootDiameter, float topLand, float bottomLand){

        this.profilePointCount = profilePointCount;  //NODES ALONG THE INVOLUTE OF THE TOOTH PROFILE
        this.helixSegmentCount = helixSegmentCount;
        this.sampleCount = sampleCount;     //SAMPLE POINTS FROM BASE CIRCLE TO THE ROOT ASUMED ANGULAR SPACING AT THE MID-FACE WIDTH
        this.segmentCount = segmentCount; //SEGMENT DIVISIONS ALONG THE CIRCUMFERENCE FOR DEFINING GEAR RIM COUNTOURS

        this.module = module; 
        this.pressureAngle = pressureAngle; 
        this.helixAngle = helixAngle;
        // With helixAngle 0 this equals module, and the transverse pressure angle below
        // equals pressureAngle.
        this.transverseModule = module/cosine(helixAngle);
        // Transverse circular pitch; it is π for module 1 with straight teeth.
        this.circularPitch = MathUtils.PI*transverseModule;
        // Projects the normal pressure angle into the transverse plane: tan αt = tan α / cos β.
        this.transversePressureAngle = arcTangent(tangent(this.pressureAngle)/cosine(this.helixAngle));
        this.faceWidth = faceWidth;
        this.rootFactor = rootFactor;
        this.profileShift = profileShift;
        this.toothCount = toothCount; 
        // Tooth count × transverse module.
        this.pitchDiameter = toothCount*transverseModule;
        // Example: 13 teeth, module 1, straight: cos(0.34906584) ≈ 0.9397, so baseDiameter ≈
        // 12.216.
        this.baseDiameter = pitchDiameter*cosine(transversePressureAngle);
        // Half the circular pitch plus 2·shift·module·tan α.
        this.arcLength = (circularPitch/2) + (4f*profileShift*module*tangent(pressureAngle)/2f);
        // Diameter at which the two flanks of a tooth meet, found by inverting inv(α) + (π +
        // 4·shift·tan α)/(2·toothCount). It is on the same diameter scale as pitchDiameter.
        this.limitDiameter = (pitchDiameter*cosine(transversePressureAngle)/cosine(inverseInvolute((MathUtils.PI + profileShift*4f*tangent(transversePressureAngle))/(toothCount*2f) + involute(transversePressureAngle))));
        this.topLand = topLand;
        this.bottomLand = bottomLand;

        if(rootDiameter <= baseDiameter){
            //CAN INCLUDE WARNINGS HERE TO PREVENT SETTING PROFILE BEYOND SAFE AREAS
        }

        // Caps topLand just inside the root diameter. A request of 12 against a root of 10.5
        // becomes 9.975, while the defaults (8.5 against 10.5) are left unchanged.
        if(topLand >= rootDiameter) {this.topLand = 0.95f*rootDiameter;}

        // Cleared first so a repeated call never keeps the flag from an earlier gear.
        undercut = false;

        // A requested maxDiameter above limitDiameter sets undercut and keeps limitDiameter as the tip.
        // Otherwise the request is used. Both diameters are then clamped into [baseDiameter,
        // limitDiameter].
        float limit = this.limitDiameter;
        // Default gear: the request of 15 is below ≈15.9, so undercut stays false and maxDiameter
        // is 15; minDiameter 0 rises to ≈12.216.
        if(maxDiameter > limit){
            undercut = true;
        } else {
            limit = maxDiameter;
        }
        this.minDiameter = MathUtils.clampFloat(baseDiameter, minDiameter, this.limitDiameter);
        this.maxDiameter = MathUtils.clampFloat(baseDiameter, limit, this.limitDiameter);
        // Both calls allocate new arrays, so an array taken from an earlier call no longer matches
        // the fields.
        computeProfile();
        computeFlankPoints();
    }

//IF MODULE INSTEAD OF PITCH RADIUS IS INITIALIZED
    private void initFromModule(int toothCount, float module, float faceWidth, float helixAngle, float profileShift, float bottomLand){
        // Straight teeth get 2. Each whole multiple of the step constant in |helixAngle| adds one
        // more.
        int helixSegmentCount = 2 + (int)(Math.abs(helixAngle)/0.08726647f);    

        // This is the same pitch diameter that setParameters derives from the transverse module.
        float pitchDiameter = module*toothCount/(float)Math.cos(helixAngle);    

        float distance = 2f*module;  
        
        // The root diameter sits 1.25 modules below the pitch radius, and topLand sits one more
        // module inward. Defaults give 13, 10.5 and 8.5.
        float rootDiameter = pitchDiameter - 2.5f*module;
        float topLand = rootDiameter - distance;

        // maxDiameter is pitchDiameter + (shift + 1)·2·module: 13 + 2 = 15 in the example. minDiameter
        // 0 is later clamped up to baseDiameter.
        setParameters(helixSegmentCount, 10, 8, 4, module, 0.34906584f, helixAngle, faceWidth, 1.25f, profileShift, toothCount, 0f, pitchDiameter + (profileShift + 1f)*distance, rootDiameter, topLand, bottomLand);
    }

//INITIALIZE FROM A '/'-SEPARATED TOKEN OF SIX VALUES
    public GearGeometry(String token){
        // Spaces are removed first; the expected order is
        // module/toothCount/faceWidth/helix/shift/bottomLand.
        String[] value = MathUtils.stripSpaces(token).split("/");
        if(value.length != 6){
            MathUtils.showToast("Error: gGearGeometry(String token): <value.length != 6>");
            // A wrong field count shows a message and falls back to a 4-tooth straight gear
            // instead of throwing.
            initFromModule(4, 1.0f, 5.0f, 0.0f, 0.0f, 4.0f);
        } else {
            // Float.parseFloat and Integer.parseInt throw NumberFormatException on malformed
            // fields, and this constructor does not catch it.
            float module = Float.parseFloat(value[0]);
            int toothCount = Integer.parseInt(value[1]);
            float faceWidth = Float.parseFloat(value[2]);
            // The helix angle is read in degrees and converted with π/180.
            float helixAngle = Float.parseFloat(value[3])*0.017453292f; 
            float profileShift = Float.parseFloat(value[4]);
            float bottomLand = Float.parseFloat(value[5]);
            initFromModule(toothCount, module, faceWidth, helixAngle, profileShift, bottomLand);
        }
    }
    
    /**
     * INVOLUTE PROFILE POINTS: {RADIUS, HALF ANGULAR TOOTH THICKNESS}
    */
    public float[][] profileCurve;

/*
* POLAR RADIUS AND ANGLE OF A ROOT FILLET POINT FOR THE ROLL ANGLE BETA
*/
private int computeCurvePoint(float[] result, float pitchDiameter, float beta, float minRadius, float maxRadius){

    // half is the pitch radius r, and arc = r·beta is the length rolled along it.
    float half = pitchDiameter*0.5f;
    float arc = half*beta;
    // x and y rotate the offset (−(minRadius + arc), r − maxRadius) by beta, so the distance is
    // sqrt((r − maxRadius)² + (minRadius + r·beta)²). Example: beta 0 gives x = −minRadius and y =
    // r − maxRadius.
    float x = sine(beta)*half - cosine(beta)*minRadius - cosine(beta)*arc - sine(beta)*maxRadius;
    float y = half*cosine(beta) + minRadius*sine(beta) + arc*sine(beta) - maxRadius*cosine(beta);
    result[0] = power(power(x, 2f) + power(y, 2f), 0.5f);
    // atan(x/y) measures the angle from +y, matching the sine-for-x convention, and stays within
    // (−π/2, π/2).
    result[1] = arcTangent(x/y);

    // Always returns 0; the output goes into result.
    return 0;
}
    /*
     * consecutive vertex increments for two polar arrays each containing two 
     * corresponding azimuth initial rotations of the end of each tooth face
     * and the fore to aft arc angles
     */
    public int buildFaceSurface(int phase, int[] count, int[][] drawList, int[] method, float[] vertex, float[] normal, 
        int face, int convex, int orientation, int[] index, float pointRadius, float arcAngle, float 
        depth, float initLeft, float initRight){

        // Example: toothCount 13 and segmentCount 4 give 78 steps. The loop then runs 79 times with
        // 2 vertices each, so required is 158.
        int pointsPerAngle = toothCount*2*(segmentCount - 1);
        // One strip of two vertices for each of the pointsPerAngle + 1 loop passes.
        int[] required = {2*pointsPerAngle + 2};
        int[] flag = {Scene.TRIANGLE_STRIP};
        // MODE_COUNT adds one draw, and MODE_MEASURE adds what buildDrawTable returns for the
        // required counts and strip type. Any other phase appends vertices, which must match
        // required.
        if(phase == Scene.MODE_COUNT){count[0]++; return 1;}
        if(phase == Scene.MODE_MEASURE){
            count[0] += Scene.buildDrawTable(drawList, method, required, index, flag);
            return 1;
        }

        // One full turn split into pointsPerAngle steps. The final pass returns to the start angle
        // so the band closes; 78 steps give ≈0.0806 rad.
        float delta = (MathUtils.TWO_PI)/pointsPerAngle;
        // depth is treated as a diameter: it is halved and scaled by pointRadius.
        float arcRadius = 0.5f*pointRadius*depth;
        float phi, beta;
        float vertexLeft[], vertexRight[], normalLeft[], normalRight[];
        
        for(int i=0; i<=pointsPerAngle; i++){
            // face −1 sweeps the turn in the opposite direction, which reverses the strip winding.
            phi = face*i*delta;
            // The normals are the negated radial direction, so this band faces the axis.
            normalLeft =new float[]{ 
                -1.0f*sine(initLeft + phi), 
                -1.0f*cosine(initLeft + phi), 
                0f
            };

            normalRight =new float[]{ 
                -1.0f*sine(initRight + phi), 
                -1.0f*cosine(initRight + phi), 
                0f
            };

            vertexLeft = new float[]{arcRadius*sine(initLeft + phi), arcRadius*cosine(initLeft + phi), 0f};
            // The left edge lies at z 0 and the right edge at pointRadius·arcAngle. initLeft and
            // initRight let the two edges start at different angles.
            vertexRight= new float[]{arcRadius*sine(initRight+ phi), arcRadius*cosine(initRight+ phi), pointRadius*arcAngle};

            // beta runs from 0 to 1 over the loop and feeds MathUtils.triangleWave; the 0f and 1f
            // arguments tell the two edges apart.
            beta = i/(float)pointsPerAngle;
            
            MathUtils.appendVertex(vertex, count, vertexLeft, normalLeft, normal, 0f, MathUtils.triangleWave(beta));
            MathUtils.appendVertex(vertex, count, vertexRight, normalRight, normal, 1f, MathUtils.triangleWave(beta));
        }

        return 1;
    }
    

    /*
     * FLAT END FACE STRIP BETWEEN THE INNER RADIUS AND THE ROOT FILLET CONTOUR
     */
    
    public int buildRadialSurface(int phase, int[] count, int[][] drawList, int[] method, float[] vertex, 
        float[] normal, int face, int convex, int orientation, int[] index, float pointRadius, GearGeometry g,
        float helical, float dz, float phi){
                                    
        // Two vertices per fillet row; sampleCount 8 gives 9 rows, so 18 vertices.
        int[] required = {2*g.flankCurve.length};
        int[] flag 	   = {Scene.TRIANGLE_STRIP};
        if(phase == Scene.MODE_COUNT){count[0]++; return 1;}
        if(phase == Scene.MODE_MEASURE){
            count[0] += Scene.buildDrawTable(drawList, method, required, index, flag);
            return 1;
        }

        // The inner edge starts at topLand's radius and steps linearly out to the base radius, one
        // step per fillet row after the first.
        float  radius = 0.5f*pointRadius*g.topLand;
        float dRadius = (0.5f*pointRadius*g.baseDiameter - radius)/(g.flankCurve.length - 1);
        // Half the angular tooth pitch, π/toothCount.
        float dTheta  = MathUtils.PI/g.toothCount;

        float h  = dz*pointRadius;
        float[] pivot  = {0, 0, convex};
                
        float r, xa, theta;
        float vertexA[], vertexB[], vertexC[], vertexD[];
        
        for(int i=0; i<g.flankCurve.length; i++) {

            r = radius + i*dRadius;
            xa = pointRadius*g.flankCurve[i][0];
            // The fillet angle is shifted by half a pitch, and both are multiplied by helical, so
            // −1 mirrors the contour about phi.
            theta = phi + helical*(dTheta + g.flankCurve[i][1]);

            // Each row pairs A, on the radial line at phi, with B, on the fillet, both at height
            // h.
            vertexA = new float[]{r*sine(phi), r*cosine(phi), h};
            vertexB = new float[]{xa*sine(theta), xa*cosine(theta), h};
            
            // C and D use this instance's maxDiameter, while the contour comes from g.
            vertexC = MathUtils.polarPoint(orientation, 0.5f*pointRadius*maxDiameter, r, phi);
            vertexD = MathUtils.polarPoint(orientation, 0.5f*pointRadius*maxDiameter, xa, theta);

            MathUtils.appendPairedStrip(normal, face, vertex, count,vertexB, 
            vertexA, pivot, pivot, vertexD, vertexC);
        }
        
        return 1;
    }

    /*
     * SURFACE ALONG THE ROOT FILLET CONTOUR BETWEEN THE TWO END FACES
     */
    public int buildHelicalSurface(int phase, int[] count, int[][] drawList, int[] method, float[] vertex, float[] normal, int face, int convex, int orientation, int[] index, float pointRadius, GearGeometry g, float spin, float left, float right, float aft, float site){

        // The two strip edges are the fillet contour at z left and at z right.
        int[] required = {2*g.flankCurve.length};
        int[] flag = {Scene.TRIANGLE_STRIP};
        if(phase == Scene.MODE_COUNT){count[0]++; return 1;}
        if(phase == Scene.MODE_MEASURE){
            count[0] += Scene.buildDrawTable(drawList, method, required, index, flag);
            return 1;
        }

        int last = g.flankCurve.length - 1;
        // The anchors use row 1, the first rolled fillet point, not the row-0 seed.
        float gammaA = g.flankCurve[1][0]*pointRadius;
        float gammaEnd = pointRadius*g.flankCurve[last][0];
        // Texture u is the z position as a fraction of this instance's faceWidth.
        float texLeft = left/faceWidth;
        float texRight = right/faceWidth;
        float zLeft = left*pointRadius;
        float zRight = right*pointRadius;
        float[] anchorLeft = {sine(aft)*gammaA, cosine(aft)*gammaA, zLeft};
        float[] anchorRight = {sine(site)*gammaA, gammaA*cosine(site), zRight};
        float[] normalA = null;
        float[] normalB = null;

        for(int i=0; i < g.flankCurve.length; i++){
            int next;
            // The last row has no successor, so it pairs with the row before it to keep C and D
            // defined.
            if(i + 1 > last){
                next = last - 1;
            } else {
                next = i + 1;
            }
            float gammaC = g.flankCurve[i][0]*pointRadius;
            float gammaD = g.flankCurve[next][0]*pointRadius;
            float thetaA = aft + g.flankCurve[i][1]*spin;
            float thetaB = site + g.flankCurve[i][1]*spin;
            float thetaC = aft + g.flankCurve[next][1]*spin;
            float thetaD = site + g.flankCurve[next][1]*spin;

            float[] vertexA = {sine(thetaA)*gammaC, cosine(thetaA)*gammaC, zLeft};
            float[] vertexB = {sine(thetaB)*gammaC, cosine(thetaB)*gammaC, zRight};
            float[] vertexC = {sine(thetaC)*gammaD, cosine(thetaC)*gammaD, zLeft};
            float[] vertexD = {sine(thetaD)*gammaD, gammaD*cosine(thetaD), zRight};

            // The normals come from the plane through the anchor and this row's and the next row's
            // points; the last row keeps the previous row's normals.
            if(i < last){
                normalA = VectorMath.planeNormal(anchorLeft, vertexA, vertexC, convex);
            }
            if(i < last){
                normalB = VectorMath.planeNormal(anchorRight, vertexB, vertexD, convex);
            }

            // TEXTURE V RUNS WITH THE RADIUS UP TO THE LAST FILLET POINT
            float texV = gammaC/gammaEnd;
            MathUtils.appendPairedStrip(normal, face, vertex, count, vertexA, vertexB, 
            normalA, normalB, new float[]{texLeft, texV}, new float[]{texRight, texV});
        }
        return 1;
    }

    /*
     * ROOT FILLET CONTOUR OF THE TOOTH SPACE: {RADIUS, ANGLE}
     */ 
    
    public float[][] flankCurve;
    
    /**
     * Requires computeProfile to have run. Traces a point held beta inside the pitch radius and
     * minRadius to the side as the pitch circle rolls from roll angle 0 to the angle where the
     * point meets the base circle.
     */
    public int computeFlankPoints(){
        // beta is a depth of 1.25 modules reduced by profile shift; it is 1.25 for the defaults.
        float beta = 1.25f*module*(1f - profileShift);
        // minRadius is a sideways offset, not a radius: a quarter pitch less the flank run over
        // depth beta. Defaults give 0.7854 − 0.364·1.25 ≈ 0.330.
        float minRadius = circularPitch/4f - tangent(transversePressureAngle)*beta;
        float deltaRadius, deltaTheta;
        float scale = 1f/(power(pitchDiameter, 2f)*2f);
        // maxRadius is the roll angle where the traced point reaches the base radius; it
        // simplifies to (sqrt(b² − (d − 2·beta)²) − 2·minRadius)/d. Defaults give (sqrt(149.2 −
        // 110.25) − 0.661)/13 ≈ 0.429. If d − 2·beta exceeds b, the root is negative and the
        // result is NaN.
        float maxRadius = scale*(-4f*minRadius*pitchDiameter + power(-power(pitchDiameter, 2f)*(power(pitchDiameter, 2f) - pitchDiameter*4f*beta + power(beta, 2f)*4f - power(baseDiameter, 2f)), 0.5f)*2f);

        // Row 0 is a seed point, and rows 1 to sampleCount hold the rolled points.
        flankCurve = new float[sampleCount+1][2];
        
        // This is an angle step, not a radius. Using sampleCount − 1 steps makes the last sample
        // land exactly on maxRadius; defaults give 0.429/7 ≈ 0.061.
        deltaRadius = (maxRadius)/(sampleCount-1);
        deltaTheta  =  MathUtils.PI/toothCount;
        
        // The seed sits at the root radius d/2 − beta and angle 0: 6.5 − 1.25 = 5.25 for the
        // defaults.
        flankCurve[0][0] = pitchDiameter/2f - beta;
        flankCurve[0][1] = 0;

        for(int i=0; i < sampleCount; i++){
            // Passes minRadius as the sideways offset and beta as the depth, filling
            // computeCurvePoint's minRadius and maxRadius slots.
            computeCurvePoint(flankCurve[i+1], pitchDiameter, i*deltaRadius, minRadius, beta);
        }
        // Shifts every computed fillet angle so the last sample lands at profileCurve[0][1] minus
        // π/toothCount, which joins the fillet to the involute. It reads profileCurve, so
        // computeProfile must already have run. Row 0 keeps angle 0 because the loop starts at 1.
        float start = flankCurve[sampleCount][1] + deltaTheta - profileCurve[0][1];
        // Defaults: profileCurve[0][1] ≈ 0.1357 and π/13 ≈ 0.2417, so the last fillet angle ends
        // near −0.106.
        for(int i=1; i <= sampleCount; i++){
            flankCurve[i][1] -= start;
        }
        return 0;

    }

    /*
     * BASIC RACK OUTLINE: FRONT POINTS, BACK POINTS AND FACE NORMALS
     */
    public float[][][] buildRackProfile(float scale){
        float[][][] rack = new float[3][12][];
        // The horizontal run of a flank over one module of height.
        float flankOffset = module*tangent(transversePressureAngle);
        float center = scale*0f;
        float pitchEdge = -circularPitch*scale/2f;
        // Example with scale 1 and the defaults: pitchEdge ≈ −1.571, rootEdge ≈ −(0.785 + 0.455) =
        // −1.240 and tipEdge ≈ −0.785 + 0.364 = −0.421, so the tip is ≈0.842 wide.
        float rootEdge = -(circularPitch/4f + rootFactor*flankOffset)*scale;
        float tipEdge = scale*(-circularPitch/4f + flankOffset);
        // Defaults give baseY = 1 − 4 = −3, rootY = −1.25 and tipY = 1.
        float baseY = (module - bottomLand)*scale;
        float rootY = -rootFactor*scale*module;
        float tipY = module*scale;
        float halfWidth = faceWidth*scale/2f;
        // Front and back points are offset by ∓skew along x, so the teeth slant at the helix angle
        // across the face width.
        float skew = tangent(helixAngle)*halfWidth;
        float cosPressure = cosine(transversePressureAngle);
        float sinPressure = sine(transversePressureAngle);
        float cosHelix = cosine(helixAngle);
        float sinHelix = sine(helixAngle);

        float frontCenter = center - skew;
        float backCenter = center + skew;
        float frontPitch = pitchEdge - skew;
        float backPitch = pitchEdge + skew;
        float frontPitchEnd = -pitchEdge - skew;
        float backPitchEnd = -pitchEdge + skew;

        rack[0][0] = new float[]{frontCenter, baseY, -halfWidth};
        rack[1][0] = new float[]{backCenter, baseY, halfWidth};
        rack[2][0] = new float[]{0f, -1f, 0f};
        rack[0][1] = new float[]{frontPitch, baseY, -halfWidth};
        rack[1][1] = new float[]{backPitch, baseY, halfWidth};
        rack[2][1] = new float[]{-cosHelix, 0f, sinHelix};
        rack[0][2] = new float[]{frontPitch, rootY, -halfWidth};
        rack[1][2] = new float[]{backPitch, rootY, halfWidth};
        rack[2][2] = new float[]{0f, 1f, 0f};
        rack[0][3] = new float[]{rootEdge - skew, rootY, -halfWidth};
        rack[1][3] = new float[]{rootEdge + skew, rootY, halfWidth};
        // The flank normals tilt by the transverse pressure angle and carry ∓sin(helix) in z to
        // follow the slant.
        rack[2][3] = new float[]{-cosPressure, sinPressure, sinHelix};
        rack[0][4] = new float[]{tipEdge - skew, tipY, -halfWidth};
        rack[1][4] = new float[]{tipEdge + skew, tipY, halfWidth};
        rack[2][4] = new float[]{0f, 1f, 0f};
        rack[0][5] = new float[]{-tipEdge - skew, tipY, -halfWidth};
        rack[1][5] = new float[]{-tipEdge + skew, tipY, halfWidth};
        rack[2][5] = new float[]{cosPressure, sinPressure, -sinHelix};
        rack[0][6] = new float[]{-rootEdge - skew, rootY, -halfWidth};
        rack[1][6] = new float[]{-rootEdge + skew, rootY, halfWidth};
        rack[2][6] = new float[]{0f, 1f, 0f};
        rack[0][7] = new float[]{frontPitchEnd, rootY, -halfWidth};
        rack[1][7] = new float[]{backPitchEnd, rootY, halfWidth};
        rack[2][7] = new float[]{cosHelix, 0f, -sinHelix};
        rack[0][8] = new float[]{frontPitchEnd, baseY, -halfWidth};
        rack[1][8] = new float[]{backPitchEnd, baseY, halfWidth};
        rack[2][8] = new float[]{0f, -1f, 0f};
        rack[0][9] = new float[]{frontCenter, baseY, -halfWidth};
        rack[1][9] = new float[]{backCenter, baseY, halfWidth};
        rack[2][9] = new float[]{0f, 0f, -1f};
        rack[0][10] = new float[]{backPitch, baseY, halfWidth};
        rack[1][10] = new float[]{frontPitch, baseY, -halfWidth};
        rack[2][10] = new float[]{0f, -1f, 0f};
        rack[0][11] = new float[]{backPitchEnd, baseY, halfWidth};
        rack[1][11] = new float[]{frontPitchEnd, baseY, -halfWidth};
        rack[2][11] = new float[]{0f, -1f, 0f};
        return rack;
    }

    /*
     * END FACE FAN FROM THE ROOT POINT OVER THE INNER ARC OF HALF A TOOTH PITCH
     */
    public int buildBottomSurface(int phase, int[] count, int[][] drawList, int[] method, 
    float[] vertex, float[] normal, int face, int convex, int orientation, int[] index, 
    float pointRadius, GearGeometry g, float spin, float dz, float phi){

        // One fan hub vertex plus segmentCount arc vertices.
        int[] required = {segmentCount + 1};
        int[] flag = {Scene.TRIANGLE_FAN};
        if(phase == Scene.MODE_COUNT){count[0]++; return 1;}
        if(phase == Scene.MODE_MEASURE){
            count[0] += Scene.buildDrawTable(drawList, method, required, index, flag);
            return 1;
        }
        
        float vertexA[]  = new float[3];
        float vertexB[]  = new float[3];

        float dTheta = MathUtils.PI/g.toothCount;
        float dZ = dz*pointRadius;
        float[] pivot  = {0, 0, convex};

        // The hub sits at the fillet seed radius (row 0), rotated by spin times half a pitch from
        // phi.
        float startRadius = g.flankCurve[0][0]*pointRadius;
        // The arc runs at topLand's radius.
        float endRadius = 0.5f*pointRadius*g.topLand;
        float theta = phi + spin*dTheta;
        
        vertexA[0] = sine(theta)*startRadius;
        vertexA[1] = cosine(theta)*startRadius;
        vertexA[2] = dZ;
        MathUtils.appendFanVertex(normal, vertex, count, vertexA, pivot, 
            MathUtils.polarPoint(orientation, 0.5f*pointRadius*maxDiameter, startRadius, theta));

        // Splits half a tooth pitch into segmentCount − 1 steps, so the arc spans
        // π/toothCount·spin. segmentCount 1 divides by zero.
        dTheta /= (segmentCount - 1);

        // face −1 walks the slots backward so the fan winds the other way. The arc spans phi to
        // phi + spin·π/toothCount; the defaults give 3 steps of π/39.
        for(int i=0; i < segmentCount; i++){

            int slot;
            if(face ==-1){
                slot = segmentCount - 1 - i;
            } else {
                slot = i;
            }
            theta = phi + slot*spin*dTheta;
            vertexB[0] = sine(theta)*endRadius;
            vertexB[1] = cosine(theta)*endRadius;
            vertexB[2] = dZ;

            MathUtils.appendFanVertex(normal, vertex, count, vertexB, pivot, 
                MathUtils.polarPoint(orientation, 0.5f*pointRadius*maxDiameter, endRadius, theta));
        }
        return 1;
    }
    
    /*
     * ROTATION ABOUT THE PROFILE ANGLES AND DISTANCES OF EACH FACE OF THE TOOTH
     */
    public int computeProfile(){

			// Without undercut, one extra closing row is added after the involute points.
			int pointCount = profilePointCount;
			
			if(!undercut){
				pointCount++;
			}
			
			profileCurve = new float[pointCount][2];

			float gammaA, gammaB, angleA, angleB;			
			// Despite the name this is a radius step: 10 profile points give 9 equal steps from
			// minDiameter to maxDiameter.
			angleA = (maxDiameter - minDiameter)/(profilePointCount - 1);
			
			for(int step=0; step < profilePointCount; step++)
			{
				gammaA = minDiameter + angleA*step;
				// Pressure angle at diameter gammaA, from cos αD = pitchDiameter·cos α / gammaA.
				// At the base diameter the ratio is at least 1, so the clamp gives 0.
				gammaB = safeAcos(pitchDiameter/gammaA*cosine(pressureAngle));

				// Full angular thickness at gammaA, twice (arcLength/pitchDiameter + inv α − inv
				// αD). Defaults: at the base it is ≈ 0.271; at diameter 15, αD ≈ 0.620 and inv ≈
				// 0.093, giving ≈ 0.086.
				angleB = (arcLength/pitchDiameter + involute(pressureAngle) - involute(gammaB))*2;

				profileCurve[step][0] = 0.5f*gammaA;
				// Stored halved as the angle from the tooth centre line: ≈0.136 at the base and
				// ≈0.043 at the tip for the defaults.
				profileCurve[step][1] = 0.5f*angleB;
			}
			// ENFORCE STRAIGHT CUT ON THE TOOTH
			
			if(undercut)
			{
				// The flanks meet at the tip, so the last point is moved onto the centre line at
				// its own radius.
				profileCurve[profilePointCount-1][1] = 0f;
			}
			// ENFORCE THE GRADIENT OF THE FIT AT THE END OF THE CURVE TO THE END OF THE TOOTH
			else
			{
				// The closing point sits at the last involute angle's cosine projection of
				// maxDiameter/2, on the centre line.
				profileCurve[profilePointCount][0] = 0.5f*maxDiameter*cosine(profileCurve[profilePointCount - 1][1]);
				// Defaults: 7.5·cos 0.043 ≈ 7.493.
				profileCurve[profilePointCount][1] = 0f;

			}

        return 0;
    }
    
    /**
     * Builds one quad per call between the tip involute point and the closing point from
     * computeProfile, spanning z from left to right.
     */
    public int buildSideSurface(int phase, int[] count, int[][] drawList, int[] method, float[] vertex, float[] normal, int face, int convex, int orientation, int[] index, float pointRadius, GearGeometry g, float spin, float left, float right, float aft, float site){

        // Checked before the phase tests, so count, measure and fill all skip this surface alike.
        // The flag is this instance's, not g's.
        if(undercut){return 1;}
        int[] required = {4};
        int[] flag = {Scene.TRIANGLE_STRIP};
        if(phase == Scene.MODE_COUNT){count[0]++; return 1;}
        if(phase == Scene.MODE_MEASURE){
            count[0] += Scene.buildDrawTable(drawList, method, required, index, flag);
            return 1;
        }
        float gammaA, gammaB, angle, arc;
        float vertexA[], vertexB[], vertexC[], vertexD[], normalA[], normalB[];

        // length − 2 skips the closing row and picks the last involute point.
        int last = g.profileCurve.length - 2;
        angle  =  g.profileCurve[last][1];
        gammaA =  g.profileCurve[last][0]*pointRadius;
        // The closing-point radius, using the same cosine projection that computeProfile uses.
        gammaB =  cosine(angle)*gammaA;

        float texLeft = left/faceWidth;
        float texRight = right/faceWidth;
        float zLeft = left*pointRadius;
        float zRight = right*pointRadius;
        arc    =  angle*spin;
        float thetaA = aft + arc;
        float thetaB = site + arc;
        
        vertexA = new float[]{sine(aft)*gammaB, cosine(aft)*gammaB, zLeft};
        vertexB = new float[]{sine(site)*gammaB, gammaB*cosine(site), zRight};
        vertexC = new float[]{sine(thetaA)*gammaA, cosine(thetaA)*gammaA, zLeft};
        vertexD = new float[]{sine(thetaB)*gammaA, gammaA*cosine(thetaB), zRight};
        
        normalA = VectorMath.triangleNormal(vertexA , vertexB, vertexC, convex);
        normalB = VectorMath.triangleNormal(vertexC , vertexD, vertexB, -convex);

        float[] termBegin = {texLeft , 0};
        float[] termZero = {texRight, 0};
        float[] termOne = {texLeft , 1};
        float[] termEnd = {texRight, 1};
        // −face flips the winding relative to the other side builders. Texture v is 0 on the
        // closing row and 1 on the tip row, and both rows reuse the two normals.
        MathUtils.appendPairedStrip(normal, -face, vertex, count, vertexA, vertexB, normalA, normalB, termBegin, termZero);
        MathUtils.appendPairedStrip(normal, -face, vertex, count, vertexC, vertexD, normalA, normalB, termOne, termEnd);
        
        return 1;
    }


    /*
     * END FACE FAN ALONG THE INVOLUTE PROFILE
     */
    public int buildHubSurface(int phase, int[] count, int[][] drawList, int[] method, float[] vertex, float[] normal, int face, int convex, int orientation, int[] index, float pointRadius, GearGeometry g, float spin, float dz, float phi){

            // One opening vertex plus one per profile row.
            int[] required = {1 + g.profileCurve.length};
    	    int[] flag = {Scene.TRIANGLE_FAN};
            if(phase == Scene.MODE_COUNT){count[0]++; return 1;}
            if(phase == Scene.MODE_MEASURE){
                count[0] += Scene.buildDrawTable(drawList, method, required, index, flag);
                return 1;
            }

            float vertexA[];
            float vertexB[];

            float startRadius  = g.profileCurve[0][0]*pointRadius;
            float dZ = dz*pointRadius;
            float[] pivot  = {0, 0, convex};
            // The opening vertex uses the first profile radius at angle phi, on the centre line.
            vertexA = new float[]{startRadius*sine(phi), startRadius*cosine(phi), dZ};
            vertexB = MathUtils.polarPoint(orientation, 0.5f*pointRadius*maxDiameter, startRadius, phi);
            MathUtils.appendFanVertex(normal, vertex, count, vertexA, pivot, vertexB);

            for(int i=0; i < g.profileCurve.length; i++){

                int slot;
                // face −1 lists the rows from the tip down, so the fan winds the other way.
                if(face ==-1){
                    slot = g.profileCurve.length - 1 - i;
                } else {
                    slot = i;
                }
                startRadius = g.profileCurve[slot][0]*pointRadius;
                float theta = g.profileCurve[slot][1]*spin + phi;
                vertexB = MathUtils.polarPoint(orientation, 0.5f*pointRadius*maxDiameter, startRadius, theta);

                MathUtils.appendFanVertex(normal, vertex, count, 
                    new float[] {sine(theta)*startRadius, startRadius*cosine(theta), dZ}, pivot, vertexB);

            }
        return 1;
    }

    public int buildToothSideSurface(int phase, int[] count, int[][] drawList, int[] method, 
        float[] vertex, float[] normal, int face, int convex, int orientation, int[] index, 
        float pointRadius, GearGeometry g, float spin, float left, float right, float aft, 
        float site){

        // Both branches give profilePointCount: undercut arrays have exactly that many rows, and
        // otherwise the closing row is dropped.
        int delta = 0;

        if(undercut){
            delta = g.profileCurve.length;
        }

        if(!undercut){
            delta = g.profileCurve.length - 1;
        }

        // Two vertices per involute row.
        int[] required = {2*delta};
        int[] flag = {Scene.TRIANGLE_STRIP};
        if(phase == Scene.MODE_COUNT){count[0]++; return 1;}
        if(phase == Scene.MODE_MEASURE){
            count[0] += Scene.buildDrawTable(drawList, method, required, index, flag);
            return 1;
        }

        float gammaA  = pointRadius*g.profileCurve[0][0];
        // The span from the first profile radius to the tip radius, so texV reaches 1 at
        // maxDiameter/2. Defaults give 7.5 − 6.108 ≈ 1.392, times pointRadius.
        float gammaB  = 0.5f*pointRadius*maxDiameter - gammaA;
        float texLeft = left/faceWidth;
        float zLeft = left*pointRadius;
        float texRight = right/faceWidth;
        float zRight = right*pointRadius;

        float[] anchorLeft = {sine(aft)*gammaA, cosine(aft)*gammaA, zLeft};
        float[] anchorRight = {sine(site)*gammaA, cosine(site)*gammaA, zRight};
        float[] normalA = null;
        float[] normalB = null;

        for(int i=0; i < delta; i++){
            int next;
            // The last row pairs with the one before it, as in buildHelicalSurface.
            if(i + 1 > delta - 1){
                next = delta - 2;
            } else {
                next = i + 1;
            }
            float gammaC = g.profileCurve[i][0]*pointRadius;
            float gammaD = g.profileCurve[next][0]*pointRadius;
            // TEXTURE V RUNS FROM THE FIRST PROFILE POINT TO THE TIP
            float texV = (gammaC - gammaA)/gammaB;
            float thetaA = aft + g.profileCurve[i][1]*spin;
            float thetaB = site + g.profileCurve[i][1]*spin;
            float thetaC = aft + g.profileCurve[next][1]*spin;
            float thetaD = site + g.profileCurve[next][1]*spin;

            float[] vertexA = {sine(thetaA)*gammaC, cosine(thetaA)*gammaC, zLeft};
            float[] vertexB = {sine(thetaB)*gammaC, gammaC*cosine(thetaB), zRight};
            float[] vertexC = {sine(thetaC)*gammaD, cosine(thetaC)*gammaD, zLeft};
            float[] vertexD = {sine(thetaD)*gammaD, gammaD*cosine(thetaD), zRight};

            // The normals come from the plane through the anchor and consecutive rows; the last
            // row keeps the previous pair.
            if(i < delta - 1){
                normalA = VectorMath.planeNormal(anchorLeft, vertexA, vertexC, convex);
            }
            if(i < delta - 1){
                normalB = VectorMath.planeNormal(anchorRight, vertexB, vertexD, convex);
            }
            
            MathUtils.appendPairedStrip(normal, face, vertex, count, vertexA, vertexB, 
            normalA, normalB, new float[]{texLeft, texV}, new float[]{texRight, texV});

        }
        return 1;
    }

}
