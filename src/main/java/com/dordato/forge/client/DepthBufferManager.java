/*
 * Tracks OpenGL depth state and gives three ways to decide whether geometry is worth drawing. The
 * first tests boxes or spheres against frustum planes taken from a view-projection matrix. The
 * second uses sample-count occlusion queries drawn from a fixed pool created in the constructor.
 * The third is a mipmapped depth texture with its own framebuffer. The depth setters cache the
 * last value sent, so GL is only called on a change; this holds only while every depth change goes
 * through this class. Callers run updateFrustum before the isVisible tests, initializeHiZ before
 * updateHiZ or isOccludedHiZ, and pair startOcclusionQuery with endOcclusionQuery and a later
 * getOcclusionQueryResult.
 */
package com.dordato.forge.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;

public class DepthBufferManager {
    private static final Logger LOGGER = LogManager.getLogger("Dordato-Depth");

    // Occlusion query configuration
    private static final int MAX_OCCLUSION_QUERIES = 1024;
    private static final float NEAR_PLANE = 0.1f;
    private static final float FAR_PLANE = 1000f;

    /**
     * Chooses the depth function and clear value applied by setDepthMode. Only REVERSE_Z differs
     * from the rest: it uses GL_GREATER and a clear depth of 0, so nearer fragments win with
     * larger depth values.
     */
    public static enum DepthMode {
        STANDARD,         // Normal depth testing
        EARLY_Z,          // Early-Z culling optimization
        HIERARCHICAL_Z,   // Hierarchical Z-buffer
        REVERSE_Z         // Reverse depth buffer
    }

    // Frustum culling
    private final FrustumCuller frustumCuller = new FrustumCuller();

    // Occlusion queries
    private final List<Integer> availableQueries = new ArrayList<>();
    /**
     * Maps the id handed to callers to the pooled GL query name and its start time, so callers
     * hold these ids rather than raw query names.
     */
    private final Map<Integer, OcclusionQuery> activeQueries = new HashMap<>();
    /**
     * Starts at 1, which keeps issued ids apart from the -1 that startOcclusionQuery returns when
     * the pool is empty.
     */
    private final AtomicInteger nextQueryId = new AtomicInteger(1);

    // Hierarchical Z-buffer
    private int hizTexture = 0;
    private int hizFramebuffer = 0;
    /**
     * Upper bound for the mip level that isOccludedHiZ chooses; it is set together with the size
     * in initializeHiZ.
     */
    private int hizLevels = 0;
    private int hizWidth = 0;
    private int hizHeight = 0;

    // Performance tracking
    private final AtomicInteger depthTests = new AtomicInteger(0);
    /**
     * Incremented by both isVisible overloads each time a test rejects an object.
     */
    private final AtomicInteger culledObjects = new AtomicInteger(0);
    /**
     * Counts queries begun by startOcclusionQuery; a start refused because the pool is empty is
     * not counted.
     */
    private final AtomicInteger occlusionQueries = new AtomicInteger(0);
    private final AtomicInteger overdrawPixels = new AtomicInteger(0);

    // Current state
    private DepthMode currentMode = DepthMode.STANDARD;
    private boolean depthTestEnabled = false; // GL starts with depth testing off
    /**
     * With currentDepthFunc, mirrors the last values sent to GL, starting at GL's defaults (writes
     * on, GL_LESS); a change made directly through GL leaves these stale.
     */
    private boolean depthWriteEnabled = true;
    private int currentDepthFunc = GL11.GL_LESS;

    /**
     * Pairs a pooled GL query name with the wall-clock time, in milliseconds, when its query
     * began.
     */
    private static class OcclusionQuery {
        final int queryId;
        final long startTime;

        OcclusionQuery(int queryId, long startTime) {
            this.queryId = queryId;
            this.startTime = startTime;
        }
    }

    /**
     * Holds six planes as (a, b, c, d), with the inside where a*x + b*y + c*z + d >= 0. The planes
     * start as all zeros, and then every box passes, so updateFrustum must run first.
     */
    private static class FrustumCuller {
        private final float[][] frustumPlanes = new float[6][4]; // left, right, bottom, top, near, far

        /**
         * Multiplies projection by view and extracts the planes from that product, so the
         * visibility tests take coordinates in the space the view matrix takes as input.
         */
        void updateFrustum(float[] viewMatrix, float[] projectionMatrix) {
            // Combine projection and view matrices
            float[] viewProjection = new float[16];
            multiplyMatrices(projectionMatrix, viewMatrix, viewProjection);

            // Extract frustum planes
            extractFrustumPlanes(viewProjection);
        }

        /**
         * Writes a times b into result, reading every array as row-major 4x4 with (row i, column
         * j) at i*4+j. Result must be a separate array, because its entries are zeroed and summed
         * while a and b are still being read.
         */
        private void multiplyMatrices(float[] a, float[] b, float[] result) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    result[i * 4 + j] = 0;
                    for (int k = 0; k < 4; k++) {
                        result[i * 4 + j] += a[i * 4 + k] * b[k * 4 + j];
                    }
                }
            }
        }

        /**
         * Each plane is the bottom row (indices 12-15, the clip w row) plus or minus one of the
         * first three rows; this rewrites conditions such as -w <= x <= w as planes. With the
         * identity matrix the left plane is (1, 0, 0, 1), that is x >= -1.
         */
        private void extractFrustumPlanes(float[] matrix) {
            // Left plane
            frustumPlanes[0][0] = matrix[12] + matrix[0];
            frustumPlanes[0][1] = matrix[13] + matrix[1];
            frustumPlanes[0][2] = matrix[14] + matrix[2];
            frustumPlanes[0][3] = matrix[15] + matrix[3];

            // Right plane
            frustumPlanes[1][0] = matrix[12] - matrix[0];
            frustumPlanes[1][1] = matrix[13] - matrix[1];
            frustumPlanes[1][2] = matrix[14] - matrix[2];
            frustumPlanes[1][3] = matrix[15] - matrix[3];

            // Bottom plane
            frustumPlanes[2][0] = matrix[12] + matrix[4];
            frustumPlanes[2][1] = matrix[13] + matrix[5];
            frustumPlanes[2][2] = matrix[14] + matrix[6];
            frustumPlanes[2][3] = matrix[15] + matrix[7];

            // Top plane
            frustumPlanes[3][0] = matrix[12] - matrix[4];
            frustumPlanes[3][1] = matrix[13] - matrix[5];
            frustumPlanes[3][2] = matrix[14] - matrix[6];
            frustumPlanes[3][3] = matrix[15] - matrix[7];

            // Near plane
            frustumPlanes[4][0] = matrix[12] + matrix[8];
            frustumPlanes[4][1] = matrix[13] + matrix[9];
            frustumPlanes[4][2] = matrix[14] + matrix[10];
            frustumPlanes[4][3] = matrix[15] + matrix[11];

            // Far plane
            frustumPlanes[5][0] = matrix[12] - matrix[8];
            frustumPlanes[5][1] = matrix[13] - matrix[9];
            frustumPlanes[5][2] = matrix[14] - matrix[10];
            frustumPlanes[5][3] = matrix[15] - matrix[11];

            // Normalize planes
            for (int i = 0; i < 6; i++) {
                float length = (float) Math.sqrt(frustumPlanes[i][0] * frustumPlanes[i][0] +
                        frustumPlanes[i][1] * frustumPlanes[i][1] +
                        frustumPlanes[i][2] * frustumPlanes[i][2]);
                if (length > 0) {
                    frustumPlanes[i][0] /= length;
                    frustumPlanes[i][1] /= length;
                    frustumPlanes[i][2] /= length;
                    frustumPlanes[i][3] /= length;
                }
            }
        }

        /**
         * Tests only the corner lying farthest along each plane normal; if even that corner is
         * outside one plane, the whole box is. The test is conservative, so a box outside near a
         * frustum corner can still pass. For a left plane (1, 0, 0, 1) and a box spanning x = -5
         * to -3, px is -3, and -3 + 1 = -2 < 0, so the box is rejected.
         */
        boolean isBoxVisible(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            for (int i = 0; i < 6; i++) {
                float[] plane = frustumPlanes[i];

                // Get the corner of the box most aligned with the plane normal
                float px = plane[0] >= 0 ? maxX : minX;
                float py = plane[1] >= 0 ? maxY : minY;
                float pz = plane[2] >= 0 ? maxZ : minZ;

                // Check if the corner is behind the plane
                if (plane[0] * px + plane[1] * py + plane[2] * pz + plane[3] < 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Rejects a sphere only when its center lies more than radius behind some plane; this
         * relies on the planes being normalized, so that distance is in the same units as radius.
         */
        boolean isSphereVisible(float centerX, float centerY, float centerZ, float radius) {
            for (int i = 0; i < 6; i++) {
                float[] plane = frustumPlanes[i];
                float distance = plane[0] * centerX + plane[1] * centerY + plane[2] * centerZ + plane[3];

                if (distance < -radius) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Creates the whole query pool at once, so construction needs a thread with a current GL
     * context.
     */
    public DepthBufferManager() {
        initializeOcclusionQueries();
        LOGGER.info("DepthBufferManager initialized with {} occlusion queries", MAX_OCCLUSION_QUERIES);
    }

    /**
     * Fills the pool with MAX_OCCLUSION_QUERIES query names. startOcclusionQuery takes names from
     * the end of this list and getOcclusionQueryResult puts them back.
     */
    private void initializeOcclusionQueries() {
        for (int i = 0; i < MAX_OCCLUSION_QUERIES; i++) {
            int queryId = GL15.glGenQueries();
            availableQueries.add(queryId);
        }
    }

    /**
     * Recreates the depth texture and its framebuffer at the given size, deleting any previous
     * pair first. Level 0 is allocated without initial data, and the texture and framebuffer
     * bindings are both 0 on return.
     */
    public void initializeHiZ(int width, int height) {
        if (hizTexture != 0) {
            cleanupHiZ();
        }

        hizWidth = width;
        hizHeight = height;
        // Dividing natural logs gives log2. For 1920x1080 this is floor(10.91) + 1 = 11 levels,
        // down to a single texel on the longer side.
        hizLevels = (int) Math.floor(Math.log(Math.max(width, height)) / Math.log(2)) + 1;

        // Create HiZ texture
        hizTexture = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, hizTexture);
        // Allocates level 0 as 24-bit depth; glGenerateMipmap then allocates the smaller levels
        // that the mipmap minification filter needs.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, width, height,
                0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, 0L);

        // Generate mipmaps
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);

        // Set texture parameters
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_NEAREST);
        // Nearest filtering keeps depth values from being blended across texels or levels, and
        // clamping keeps edge lookups inside the texture.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);

        // Create framebuffer for depth operations
        hizFramebuffer = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, hizFramebuffer);
        // Attaches mip level 0 as the depth attachment, so rendering into hizFramebuffer writes
        // the full-resolution level.
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL11.GL_TEXTURE_2D, hizTexture, 0);

        // Rebinds framebuffer 0 and texture 0, not whatever was bound before, so later draws are
        // not redirected into the HiZ target.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);

        LOGGER.debug("Initialized HiZ with {}x{} resolution and {} levels", width, height, hizLevels);
    }

    /**
     * Records the mode and sets the depth function and clear value together. Three of the four
     * modes share the same GL_LESS setup and differ only in currentMode.
     */
    public void setDepthMode(DepthMode mode) {
        this.currentMode = mode;

        switch (mode) {
            case STANDARD:
                setDepthFunc(GL11.GL_LESS);
                break;
            case EARLY_Z:
                setDepthFunc(GL11.GL_LESS);
                break;
            case HIERARCHICAL_Z:
                setDepthFunc(GL11.GL_LESS);
                break;
            case REVERSE_Z:
                setDepthFunc(GL11.GL_GREATER);
                break;
        }

        // Reverse-Z clears to 0.0 because under GL_GREATER the farthest depth is the smallest; the
        // other modes clear to 1.0, the far end for GL_LESS. The new value takes effect at the
        // next clearDepthBuffer.
        GL11.glClearDepth(mode == DepthMode.REVERSE_Z ? 0.0 : 1.0);

        LOGGER.debug("Set depth mode to: {}", mode);
    }

    /**
     * Skips the GL call when func already matches the cached value.
     */
    public void setDepthFunc(int func) {
        if (currentDepthFunc != func) {
            GL11.glDepthFunc(func);
            currentDepthFunc = func;
        }
    }

    /**
     * Uses the same change-only caching as setDepthFunc, here for GL_DEPTH_TEST.
     */
    public void setDepthTestEnabled(boolean enabled) {
        if (depthTestEnabled != enabled) {
            if (enabled) {
                GL11.glEnable(GL11.GL_DEPTH_TEST);
            } else {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
            depthTestEnabled = enabled;
        }
    }

    /**
     * glDepthMask controls whether passing fragments write depth, whether or not the test runs; it
     * is cached the same way.
     */
    public void setDepthWriteEnabled(boolean enabled) {
        if (depthWriteEnabled != enabled) {
            GL11.glDepthMask(enabled);
            depthWriteEnabled = enabled;
        }
    }

    /**
     * Both isVisible overloads read the planes stored here, so this must run whenever the camera
     * or the projection changes.
     */
    public void updateFrustum(float[] viewMatrix, float[] projectionMatrix) {
        frustumCuller.updateFrustum(viewMatrix, projectionMatrix);
    }

    /**
     * A false result also increments culledObjects, which getStats reports.
     */
    public boolean isVisible(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        boolean visible = frustumCuller.isBoxVisible(minX, minY, minZ, maxX, maxY, maxZ);
        if (!visible) {
            culledObjects.incrementAndGet();
        }
        return visible;
    }

    /**
     * A negative radius narrows the test, so it can reject spheres whose centers lie inside the
     * frustum.
     */
    public boolean isVisible(float centerX, float centerY, float centerZ, float radius) {
        boolean visible = frustumCuller.isSphereVisible(centerX, centerY, centerZ, radius);
        if (!visible) {
            culledObjects.incrementAndGet();
        }
        return visible;
    }

    /**
     * Takes a query name from the pool, begins a GL_SAMPLES_PASSED query on it and returns a new
     * caller-facing id. It returns -1 without calling GL when all names are in use. GL allows one
     * active query per target, so the previous query must be ended before a new one starts.
     */
    public int startOcclusionQuery() {
        if (availableQueries.isEmpty()) {
            return -1;
        }

        int queryId = availableQueries.remove(availableQueries.size() - 1);
        int objectId = nextQueryId.getAndIncrement();

        GL15.glBeginQuery(GL15.GL_SAMPLES_PASSED, queryId);
        activeQueries.put(objectId, new OcclusionQuery(queryId, System.currentTimeMillis()));
        occlusionQueries.incrementAndGet();

        return objectId;
    }

    /**
     * The entry stays in activeQueries so its result can be polled and collected later. glEndQuery
     * ends whichever samples query is active, so objectId only decides whether the call is made.
     */
    public void endOcclusionQuery(int objectId) {
        OcclusionQuery query = activeQueries.get(objectId);
        if (query != null) {
            GL15.glEndQuery(GL15.GL_SAMPLES_PASSED);
        }
    }

    /**
     * Non-blocking check. Unknown or already-collected ids also return false, the same answer
     * given for a pending result.
     */
    public boolean isOcclusionQueryReady(int objectId) {
        OcclusionQuery query = activeQueries.get(objectId);
        if (query == null) return false;

        return GL15.glGetQueryObjecti(query.queryId, GL15.GL_QUERY_RESULT_AVAILABLE) == GL11.GL_TRUE;
    }

    /**
     * Reading GL_QUERY_RESULT waits in GL until the count is available. The name then goes back to
     * the pool and the id is dropped, so a second call returns 0, the same value a fully hidden
     * object gives.
     */
    public int getOcclusionQueryResult(int objectId) {
        OcclusionQuery query = activeQueries.remove(objectId);
        if (query == null) return 0;

        int result = GL15.glGetQueryObjecti(query.queryId, GL15.GL_QUERY_RESULT);
        availableQueries.add(query.queryId);

        return result;
    }

    /**
     * Copies depth from the current read framebuffer, from its origin over hizWidth by hizHeight,
     * into level 0 and rebuilds the smaller levels. It does nothing before initializeHiZ, and it
     * should run after the depth pass the occlusion test is meant to compare against.
     */
    public void updateHiZ() {
        if (hizTexture == 0) return;

        // Copy current depth buffer to HiZ texture
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, hizTexture);
        GL11.glCopyTexImage2D(GL11.GL_TEXTURE_2D, 0, GL14.GL_DEPTH_COMPONENT24, 0, 0, hizWidth, hizHeight, 0);

        // Generate mipmaps for the hierarchical levels
        GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);

        GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
    }

    /**
     * Returns true only when transformToScreenSpace finds no corner in front of the camera. In
     * every other case, including before initializeHiZ, it returns false.
     */
    public boolean isOccludedHiZ(float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                                 float[] viewProjectionMatrix) {
        if (hizTexture == 0) return false;

        // Transform bounding box corners to screen space
        float[] screenMin = new float[3];
        float[] screenMax = new float[3];

        if (!transformToScreenSpace(minX, minY, minZ, maxX, maxY, maxZ, viewProjectionMatrix,
                screenMin, screenMax)) {
            return true; // Behind camera
        }

        // Determine appropriate mipmap level based on screen size
        float width = screenMax[0] - screenMin[0];
        float height = screenMax[1] - screenMin[1];
        // Picks the level at which the larger screen extent covers about one texel: 200 pixels
        // gives ceil(7.64) = 8. A zero extent yields -Infinity, which casts to Integer.MIN_VALUE,
        // and the clamp then brings it to 0.
        int level = (int) Math.ceil(Math.log(Math.max(width, height)) / Math.log(2));
        level = Math.max(0, Math.min(level, hizLevels - 1));

        // The HiZ texture is not sampled yet, so the object is reported as not occluded
        return false;
    }

    /**
     * Projects the eight box corners with the row-major matrix and grows screenMin and screenMax
     * around those with w > 0: x and y in HiZ pixels, z as normalized device depth. A box crossing
     * the camera plane is therefore bounded by its front corners only. Returns false when no
     * corner qualifies, and the bounds then stay infinite.
     */
    private boolean transformToScreenSpace(float minX, float minY, float minZ, float maxX, float maxY, float maxZ,
                                           float[] viewProjectionMatrix, float[] screenMin, float[] screenMax) {
        // Transform bounding box corners to screen space
        float[][] corners = {
                {minX, minY, minZ, 1}, {maxX, minY, minZ, 1}, {minX, maxY, minZ, 1}, {maxX, maxY, minZ, 1},
                {minX, minY, maxZ, 1}, {maxX, minY, maxZ, 1}, {minX, maxY, maxZ, 1}, {maxX, maxY, maxZ, 1}
        };

        // Starting the bounds at opposite infinities lets the first accepted corner set both of
        // them.
        screenMin[0] = screenMin[1] = screenMin[2] = Float.POSITIVE_INFINITY;
        screenMax[0] = screenMax[1] = screenMax[2] = Float.NEGATIVE_INFINITY;

        boolean anyInFront = false;

        for (float[] corner : corners) {
            float[] transformed = multiplyMatrixVector(viewProjectionMatrix, corner);

            if (transformed[3] > 0) { // Not behind camera
                anyInFront = true;

                // Perspective divide
                float x = transformed[0] / transformed[3];
                float y = transformed[1] / transformed[3];
                float z = transformed[2] / transformed[3];

                // Convert to screen coordinates
                x = (x + 1) * 0.5f * hizWidth;
                y = (y + 1) * 0.5f * hizHeight;

                screenMin[0] = Math.min(screenMin[0], x);
                screenMin[1] = Math.min(screenMin[1], y);
                screenMin[2] = Math.min(screenMin[2], z);

                screenMax[0] = Math.max(screenMax[0], x);
                screenMax[1] = Math.max(screenMax[1], y);
                screenMax[2] = Math.max(screenMax[2], z);
            }
        }

        return anyInFront;
    }

    /**
     * Multiplies a row-major matrix by a column vector, using the same layout as multiplyMatrices.
     */
    private float[] multiplyMatrixVector(float[] matrix, float[] vector) {
        float[] result = new float[4];
        for (int i = 0; i < 4; i++) {
            result[i] = 0;
            for (int j = 0; j < 4; j++) {
                result[i] += matrix[i * 4 + j] * vector[j];
            }
        }
        return result;
    }

    /**
     * Clears to the value setDepthMode last passed to glClearDepth. If writes were turned off
     * through setDepthWriteEnabled, the depth mask blocks this clear as well.
     */
    public void clearDepthBuffer() {
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
    }

    /**
     * Snapshot of the counters and the current pool sizes; activeQueries counts queries started
     * but not yet collected.
     */
    public DepthStats getStats() {
        return new DepthStats(
                depthTests.get(),
                culledObjects.get(),
                occlusionQueries.get(),
                overdrawPixels.get(),
                activeQueries.size(),
                availableQueries.size()
        );
    }

    /**
     * Deletes the framebuffer before the texture attached to it and zeroes each handle, so repeat
     * calls and the hizTexture == 0 checks both treat HiZ as absent.
     */
    private void cleanupHiZ() {
        if (hizFramebuffer != 0) {
            GL30.glDeleteFramebuffers(hizFramebuffer);
            hizFramebuffer = 0;
        }

        if (hizTexture != 0) {
            GL11.glDeleteTextures(hizTexture);
            hizTexture = 0;
        }
    }

    /**
     * Deletes every query name, both pooled and outstanding. Earlier ids then become unknown, and
     * startOcclusionQuery returns -1 because the pool is empty.
     */
    public void shutdown() {
        cleanupHiZ();

        // Delete occlusion queries
        for (int queryId : availableQueries) {
            GL15.glDeleteQueries(queryId);
        }
        availableQueries.clear();

        for (OcclusionQuery query : activeQueries.values()) {
            GL15.glDeleteQueries(query.queryId);
        }
        activeQueries.clear();

        LOGGER.info("DepthBufferManager shut down");
    }

    public static class DepthStats {
        public final int depthTests;
        public final int culledObjects;
        public final int occlusionQueries;
        public final int overdrawPixels;
        public final int activeQueries;
        public final int availableQueries;

        DepthStats(int depthTests, int culledObjects, int occlusionQueries, int overdrawPixels,
                   int activeQueries, int availableQueries) {
            this.depthTests = depthTests;
            this.culledObjects = culledObjects;
            this.occlusionQueries = occlusionQueries;
            this.overdrawPixels = overdrawPixels;
            this.activeQueries = activeQueries;
            this.availableQueries = availableQueries;
        }

        /**
         * Culled objects as a share of culled plus depthTests: 30 culled and 70 tests give 30 /
         * 100 = 0.3. It returns 0.0 when both are zero.
         */
        public double getCullingEfficiency() {
            int total = culledObjects + depthTests;
            return total > 0 ? (double) culledObjects / total : 0.0;
        }
    }
}
