/*
 * Runs a one-time check of the host, logging CPU core count, heap sizes, Java version and vendor,
 * headless mode and any Java2D pipeline properties that are set. Its state is a list of GPUInfo
 * records plus AMD, Intel and NVIDIA flags. Helper parsers fill that state from lspci output on
 * Linux or wmic output on Windows, and the query methods read it. The single instance comes from
 * getInstance, and detectGPUs guards itself with detectionComplete so that only its first call
 * does any work.
 */
package com.dordato.forge.server.gpu;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects system capabilities and GPU information for managed hosting environments
 */
public class ServerGPUDetector {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerGPUDetector.class);
    
    /**
     * Created lazily by getInstance. Because getInstance is synchronized, two threads making the
     * first call at the same time still end up sharing one object.
     */
    private static ServerGPUDetector instance;
    /**
     * Filled by the lspci and wmic parsers. getDetectedGPUs hands out copies of this list, not the
     * list itself.
     */
    private List<GPUInfo> detectedGPUs = new ArrayList<>();
    /**
     * Set to true when detectGPUs ends, whether it succeeded or failed, so every later call
     * returns at once.
     */
    private boolean detectionComplete = false;
    /**
     * While this is true, both parsers skip any name containing "nvidia" before classifying it.
     */
    private boolean hasNVIDIA = false;
    private boolean hasAMD = false;
    private boolean hasIntel = false;
    
    private ServerGPUDetector() {}
    
    public static synchronized ServerGPUDetector getInstance() {
        if (instance == null) {
            instance = new ServerGPUDetector();
        }
        return instance;
    }
    
    /**
     * Detect system capabilities and any available GPU access
     */
    public void detectGPUs() {
        // Detection runs at most once per instance. Repeated calls leave the stored results
        // untouched.
        if (detectionComplete) {
            return;
        }
        
        LOGGER.info("Detecting system capabilities for managed hosting environment...");
        
        try {
            // Primary detection: CPU and memory characteristics
            detectSystemCapabilities();
            
            // Secondary detection: Check for GPU access via Java
            detectJavaGPUInfo();
            
            detectionComplete = true;
            // Megabytes come from integer division by 1048576. For example, a maxMemory of
            // 2147483648 bytes is logged as 2048.
            LOGGER.info("System detection complete. Available CPU cores: {}, Max memory: {}MB", 
                       Runtime.getRuntime().availableProcessors(), 
                       Runtime.getRuntime().maxMemory() / (1024 * 1024));
            
            // This message is printed only when the GPU list is still empty at this point.
            if (detectedGPUs.isEmpty()) {
                LOGGER.info("No GPU access detected in managed hosting environment - optimizing for CPU performance");
            }
            
        } catch (Exception e) {
            LOGGER.error("Error during system detection", e);
            // Marking detection complete even after an error means later calls will not retry it.
            detectionComplete = true;
        }
    }
    
    /**
     * Detect essential system capabilities for performance optimization
     */
    private void detectSystemCapabilities() {
        try {
            int cores = Runtime.getRuntime().availableProcessors();
            long maxMemory = Runtime.getRuntime().maxMemory();
            // totalMemory is the heap the JVM has reserved so far. maxMemory is the ceiling the
            // heap may grow to.
            long totalMemory = Runtime.getRuntime().totalMemory();
            
            LOGGER.debug("System cores: {}, Max memory: {}MB, Total memory: {}MB", 
                        cores, maxMemory / (1024 * 1024), totalMemory / (1024 * 1024));
            
            // Log Java runtime details
            String javaVersion = System.getProperty("java.version");
            String javaVendor = System.getProperty("java.vendor");
            LOGGER.debug("Java version: {}, Vendor: {}", javaVersion, javaVendor);
            
        } catch (Exception e) {
            // Failures are logged at debug level only and swallowed here, so detectGPUs carries on
            // to the next step.
            LOGGER.debug("System capability detection failed: {}", e.getMessage());
        }
    }
    
    /**
     * Log GPU-related information from Java system properties
     */
    private void detectJavaGPUInfo() {
        try {
            // Check for headless mode (often set on servers)
            String headless = System.getProperty("java.awt.headless");
            // If the property was never set, getProperty returns null and null is what gets
            // logged.
            LOGGER.debug("Headless mode: {}", headless);
            
            // Check Java2D rendering pipeline properties if set
            String[] gpuProperties = {"sun.java2d.opengl", "sun.java2d.d3d", "sun.java2d.metal"};
            // Only properties that were set explicitly are logged. Unset ones come back as null
            // and are skipped.
            for (String prop : gpuProperties) {
                String value = System.getProperty(prop);
                if (value != null) {
                    LOGGER.debug("GPU property {}: {}", prop, value);
                }
            }
            
        } catch (Exception e) {
            LOGGER.debug("Java GPU info detection failed: {}", e.getMessage());
        }
    }
    
    /**
     * Attempt to detect GPUs using system commands
     */
    private void detectSystemGPUs() {
        try {
            // Try to detect GPUs using system commands
            if (System.getProperty("os.name").toLowerCase().contains("linux")) {
                detectLinuxGPUs();
            } else if (System.getProperty("os.name").toLowerCase().contains("windows")) {
                detectWindowsGPUs();
            }
        } catch (Exception e) {
            LOGGER.debug("System GPU detection failed: {}", e.getMessage());
        }
    }
    
    /**
     * Detect Linux GPUs using lspci command
     */
    private void detectLinuxGPUs() throws Exception {
        Process process = Runtime.getRuntime().exec("lspci | grep -i vga");
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // The group captures everything after the marker. For example, "00:02.0 VGA compatible
        // controller: Intel Corporation UHD Graphics 630" yields "Intel Corporation UHD Graphics
        // 630".
        Pattern pattern = Pattern.compile("VGA compatible controller: (.+)");
        
        while ((line = reader.readLine()) != null) {
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                String gpuName = matcher.group(1);
                
                // Skip NVIDIA GPUs once NVIDIA has been flagged
                if (hasNVIDIA && gpuName.toLowerCase().contains("nvidia")) {
                    continue;
                }
                
                // Determine vendor
                String vendor = "Unknown";
                // AMD and Radeon are checked before Intel, so the first match decides the vendor.
                // A name matching neither, NVIDIA names included, stays "Unknown" and sets no
                // flag.
                if (gpuName.toLowerCase().contains("amd") || gpuName.toLowerCase().contains("radeon")) {
                    vendor = "AMD";
                    hasAMD = true;
                } else if (gpuName.toLowerCase().contains("intel")) {
                    vendor = "Intel";
                    hasIntel = true;
                }
                
                // Estimate VRAM based on known GPU names (rough estimates)
                int estimatedMemory = estimateGPUMemory(gpuName);
                
                // New entries start with compute and OpenCL off and systemDetected on.
                GPUInfo gpu = new GPUInfo(gpuName, vendor, estimatedMemory, false, false, true);
                detectedGPUs.add(gpu);
                
                LOGGER.debug("Detected {} GPU: {}", vendor, gpuName);
            }
        }
        
        // The process is awaited only after its whole output has been read, and the reader is
        // closed after that.
        process.waitFor();
        reader.close();
    }
    
    /**
     * Detect Windows GPUs using wmic command
     */
    private void detectWindowsGPUs() throws Exception {
        // The parsing below expects each data row to start with the AdapterRAM number, followed by
        // the adapter name.
        Process process = Runtime.getRuntime().exec("wmic path win32_VideoController get name,AdapterRAM");
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        boolean headerSkipped = false;
        
        while ((line = reader.readLine()) != null) {
            // Every line is skipped up to and including the header, which is recognised by
            // containing "AdapterRAM". Blank lines are skipped throughout.
            if (line.trim().isEmpty() || !headerSkipped) {
                if (line.contains("AdapterRAM")) {
                    headerSkipped = true;
                }
                continue;
            }
            
            line = line.trim();
            // Parse AdapterRAM and Name from the output
            String[] parts = line.split("\\s+", 2);
            if (parts.length >= 2) {
                try {
                    long adapterRAM = Long.parseLong(parts[0]);
                    String name = parts[1];
                    
                    // Skip NVIDIA GPUs once NVIDIA has been flagged
                    if (hasNVIDIA && name.toLowerCase().contains("nvidia")) {
                        continue;
                    }
                    
                    // Determine vendor
                    String vendor = "Unknown";
                    if (name.toLowerCase().contains("amd") || name.toLowerCase().contains("radeon")) {
                        vendor = "AMD";
                        hasAMD = true;
                    } else if (name.toLowerCase().contains("intel")) {
                        vendor = "Intel";
                        hasIntel = true;
                    }
                    
                    // Bytes are converted to megabytes by integer division. Tracing the row above,
                    // 1073741824 becomes 1024.
                    int memoryMB = (int)(adapterRAM / (1024 * 1024));
                    
                    GPUInfo gpu = new GPUInfo(name, vendor, memoryMB, false, false, true);
                    detectedGPUs.add(gpu);
                    
                    LOGGER.debug("Detected {} GPU: {} with {}MB VRAM", vendor, name, memoryMB);
                    
                } catch (NumberFormatException e) {
                    // Skip malformed lines
                }
            }
        }
        
        process.waitFor();
        reader.close();
    }
    
    /**
     * Mark NVIDIA GPUs as compute and OpenCL capable
     */
    private void detectOpenCLCapabilities() {
        // The vendor must equal "NVIDIA" exactly, case included. Matching entries are changed in
        // place, which then affects hasComputeCapableGPUs and getBestComputeGPU.
        for (GPUInfo gpu : detectedGPUs) {
            if (gpu.getVendor().equals("NVIDIA")) {
                gpu.setComputeCapable(true);
                gpu.setOpenCLSupported(true);
            }
        }
    }
    
    /**
     * Estimate GPU memory based on known GPU models
     */
    private int estimateGPUMemory(String gpuName) {
        // Checks run top to bottom and the first substring match wins. Results are in MB, so
        // "NVIDIA GeForce RTX 3080 Ti" returns 10240. Any name matching no pattern falls back to
        // 4096.
        String lowerName = gpuName.toLowerCase();
        
        // NVIDIA RTX series
        if (lowerName.contains("rtx 4090")) return 24576;
        if (lowerName.contains("rtx 4080")) return 16384;
        if (lowerName.contains("rtx 4070")) return 12288;
        if (lowerName.contains("rtx 3090")) return 24576;
        if (lowerName.contains("rtx 3080")) return 10240;
        if (lowerName.contains("rtx 3070")) return 8192;
        
        // NVIDIA GTX series
        if (lowerName.contains("gtx 1080")) return 8192;
        if (lowerName.contains("gtx 1070")) return 8192;
        if (lowerName.contains("gtx 1060")) return 6144;
        
        // AMD RX series
        if (lowerName.contains("rx 7900")) return 20480;
        if (lowerName.contains("rx 6900")) return 16384;
        if (lowerName.contains("rx 6800")) return 16384;
        if (lowerName.contains("rx 6700")) return 12288;
        
        // Intel Arc series
        if (lowerName.contains("arc a770")) return 16384;
        if (lowerName.contains("arc a750")) return 8192;
        
        // Default fallback
        return 4096;
    }
    
    /**
     * Get detected GPUs
     */
    public List<GPUInfo> getDetectedGPUs() {
        // Only the list is copied, not its contents. The GPUInfo objects are shared, so calling
        // their setters changes what this detector reports.
        return new ArrayList<>(detectedGPUs);
    }
    
    /**
     * Check if any GPUs were detected
     */
    public boolean hasGPUs() {
        return !detectedGPUs.isEmpty();
    }
    
    /**
     * Check if any detected GPUs support compute operations
     */
    public boolean hasComputeCapableGPUs() {
        // Returns true only if some entry has had computeCapable turned on. Both parsers create
        // entries with it off.
        return detectedGPUs.stream().anyMatch(GPUInfo::isComputeCapable);
    }
    
    /**
     * Check if NVIDIA GPUs are available
     */
    public boolean hasNVIDIAGPUs() {
        return hasNVIDIA;
    }
    
    /**
     * Check if AMD GPUs are available
     */
    public boolean hasAMDGPUs() {
        return hasAMD;
    }
    
    /**
     * Check if Intel GPUs are available
     */
    public boolean hasIntelGPUs() {
        return hasIntel;
    }
    
    /**
     * Get the best GPU for compute operations
     */
    public GPUInfo getBestComputeGPU() {
        // Among compute-capable entries, picks the one with the largest memoryMB. Returns null
        // when there is none.
        return detectedGPUs.stream()
                          .filter(GPUInfo::isComputeCapable)
                          .max((a, b) -> Integer.compare(a.getMemoryMB(), b.getMemoryMB()))
                          .orElse(null);
    }
    
    /**
     * GPU information container
     */
    public static class GPUInfo {
        private final String name;
        private final String vendor;
        private final int memoryMB;
        private boolean computeCapable;
        private boolean openCLSupported;
        /**
         * True when the record was built from lspci or wmic output. Both parsers pass true here.
         */
        private final boolean systemDetected;
        
        public GPUInfo(String name, String vendor, int memoryMB, boolean computeCapable, boolean openCLSupported, boolean systemDetected) {
            this.name = name;
            this.vendor = vendor;
            this.memoryMB = memoryMB;
            this.computeCapable = computeCapable;
            this.openCLSupported = openCLSupported;
            this.systemDetected = systemDetected;
        }
        
        public String getName() {
            return name;
        }
        
        public String getVendor() {
            return vendor;
        }
        
        public int getMemoryMB() {
            return memoryMB;
        }
        
        public boolean isComputeCapable() {
            return computeCapable;
        }
        
        public boolean isOpenCLSupported() {
            return openCLSupported;
        }
        
        public boolean isSystemDetected() {
            return systemDetected;
        }
        
        public void setComputeCapable(boolean computeCapable) {
            this.computeCapable = computeCapable;
        }
        
        public void setOpenCLSupported(boolean openCLSupported) {
            this.openCLSupported = openCLSupported;
        }
        
        @Override
        public String toString() {
            // Produces strings such as "Intel Intel UHD Graphics (4096MB) - Compute: false,
            // OpenCL: false", with the vendor repeated before the full name.
            return String.format("%s %s (%dMB) - Compute: %s, OpenCL: %s", 
                               vendor, name, memoryMB, computeCapable, openCLSupported);
        }
    }
}
