/*
 * Defines a fixed set of shared JavaFX FileChooser.ExtensionFilter constants, one per kind of file
 * the program reads or writes. Each constant is built once, when the class is first initialized,
 * from a label run through Intl.intl and one or more glob patterns of the form "*.ext". A chooser
 * lists a file under a filter when the file's name matches any of that filter's patterns. Several
 * constants share a pattern and differ only by label, so picking a constant sets the wording shown
 * to the user as much as the files listed.
 */
package melvotra.util;

import javafx.stage.FileChooser;

import melvotra.Intl;

/**
 * A bunch of typical file type filters used by different parts of the software when saving/loading different file types
 *
 */
public class FileFilters {
    /**
     * Every label below goes through Intl.intl during static initialization, so that call runs
     * once per constant when the class loads rather than each time a chooser opens.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_AVI = new FileChooser.ExtensionFilter(Intl.intl("Audio-Video Interlaced"), "*.avi");
    public static final FileChooser.ExtensionFilter EXT_FILTER_BMP = new FileChooser.ExtensionFilter(Intl.intl("BMP Files"), "*.bmp");
    public static final FileChooser.ExtensionFilter EXT_FILTER_CONTAM = new FileChooser.ExtensionFilter(Intl.intl("CONTAM Input Files"), "*.prj");
    /**
     * Matches the same "*.csv" pattern as EXT_FILTER_CSV_OCCUPANTS on the next line; the two
     * differ only in the label the chooser displays.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_CSV = new FileChooser.ExtensionFilter(Intl.intl("CSV Files"), "*.csv");
    public static final FileChooser.ExtensionFilter EXT_FILTER_CSV_OCCUPANTS = new FileChooser.ExtensionFilter(Intl.intl("Occupant Positions CSV"), "*.csv");
    public static final FileChooser.ExtensionFilter EXT_FILTER_DAE = new FileChooser.ExtensionFilter(Intl.intl("Collada DAE"), "*.dae");
    public static final FileChooser.ExtensionFilter EXT_FILTER_DXF = new FileChooser.ExtensionFilter(Intl.intl("Drawing Exchange Format File"), "*.dxf");
    public static final FileChooser.ExtensionFilter EXT_FILTER_DWG = new FileChooser.ExtensionFilter(Intl.intl("Drawing (AutoDesk)"), "*.dwg");
    public static final FileChooser.ExtensionFilter EXT_FILTER_EXE = new FileChooser.ExtensionFilter(Intl.intl("Executable Files"), "*.exe");
    public static final FileChooser.ExtensionFilter EXT_FILTER_FBX = new FileChooser.ExtensionFilter(Intl.intl("Autodesk FBX"), "*.fbx");
    /**
     * Takes two patterns, so both run.data and run.txt are listed; "*.txt" is also the only
     * pattern of EXT_FILTER_INFERNO and EXT_FILTER_TEXT.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_FDS4 = new FileChooser.ExtensionFilter(Intl.intl("FDS 4 Input Files"), "*.data", "*.txt");
    /**
     * Shares the "*.fds" pattern with EXT_FILTER_FDS6_DATABASE, so the same files appear under
     * either label.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_FDS6 = new FileChooser.ExtensionFilter(Intl.intl("FDS 6 Input Files"), "*.fds");
    public static final FileChooser.ExtensionFilter EXT_FILTER_FDS6_DATABASE = new FileChooser.ExtensionFilter(Intl.intl("FDS 6 Database Files"), "*.fds");
    public static final FileChooser.ExtensionFilter EXT_FILTER_GEOM = new FileChooser.ExtensionFilter(Intl.intl("GEOM Files"), "*.geom");
    public static final FileChooser.ExtensionFilter EXT_FILTER_GIF = new FileChooser.ExtensionFilter(Intl.intl("GIF Files"), "*.gif");
    public static final FileChooser.ExtensionFilter EXT_FILTER_GLB = new FileChooser.ExtensionFilter(Intl.intl("GL Transmission Format Binary"), "*.glb");
    public static final FileChooser.ExtensionFilter EXT_FILTER_GLTF = new FileChooser.ExtensionFilter(Intl.intl("GL Transmission Format"), "*.gltf");
    /**
     * Accepts both the plain and the XML extension, e.g. model.ifc and model.ifcxml.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_IFC = new FileChooser.ExtensionFilter(Intl.intl("Industry Foundation Classes (BIM)"), "*.ifc", "*.ifcxml");
    public static final FileChooser.ExtensionFilter EXT_FILTER_INFERNO = new FileChooser.ExtensionFilter(Intl.intl("Inferno Files"), "*.txt");
    public static final FileChooser.ExtensionFilter EXT_FILTER_JSON = new FileChooser.ExtensionFilter(Intl.intl("JSON Files"), "*.json");
    /**
     * Matches only "*.jpg": a file named photo.jpeg is hidden here but listed by
     * EXT_FILTER_JPEG_ALL, which accepts four JPEG extensions.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_JPEG_SINGLE = new FileChooser.ExtensionFilter(Intl.intl("JPEG Files"), "*.jpg");
    public static final FileChooser.ExtensionFilter EXT_FILTER_JPEG_ALL = new FileChooser.ExtensionFilter(Intl.intl("JPEG FIles"), "*.jpg", "*.jpeg", "*.jif", "*.jpe");
    public static final FileChooser.ExtensionFilter EXT_FILTER_LOG = new FileChooser.ExtensionFilter(Intl.intl("LOG FIles"), "*.log");
    public static final FileChooser.ExtensionFilter EXT_FILTER_MD5ANIM = new FileChooser.ExtensionFilter(Intl.intl("MD5 Animation"), "*.md5anim");
    public static final FileChooser.ExtensionFilter EXT_FILTER_MD5MESH = new FileChooser.ExtensionFilter(Intl.intl("MD5 Mesh"), "*.md5mesh");
    /**
     * Uses the same "*.obj" pattern as EXT_FILTER_WAVEFRONT with a different label.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_OBJ = new FileChooser.ExtensionFilter(Intl.intl("Alias OBJ"), "*.obj");
    public static final FileChooser.ExtensionFilter EXT_FILTER_LICENSE = new FileChooser.ExtensionFilter(Intl.intl("License Files"), "*.lic");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PATHFINDER = new FileChooser.ExtensionFilter(Intl.intl("Pathfinder Model Files"), "*.pth");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PSLIB = new FileChooser.ExtensionFilter(Intl.intl("Pyrosim Library Files"), "*.pslib");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PFR = new FileChooser.ExtensionFilter(Intl.intl("PFR Files"), "*.pfr");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PDF = new FileChooser.ExtensionFilter(Intl.intl("PDF Files"), "*.pdf");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PNG = new FileChooser.ExtensionFilter(Intl.intl("PNG Files"), "*.png");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PPM = new FileChooser.ExtensionFilter(Intl.intl("PPM Files"), "*.ppm");
    public static final FileChooser.ExtensionFilter EXT_FILTER_PYROSIM = new FileChooser.ExtensionFilter(Intl.intl("PyroSim Model Files"), "*.psm");
    /**
     * Matches "*.smvv", which is distinct from the "*.smv" of EXT_FILTER_SMOKEVIEW; a glob ending
     * in .smv does not match a name ending in .smvv, so the two filters list disjoint files.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_PYROSIM_RESULTS_VISUALIZATION = new FileChooser.ExtensionFilter(Intl.intl("PyroSim Results Visualization"), "*.smvv");
    public static final FileChooser.ExtensionFilter EXT_FILTER_SMOKEVIEW = new FileChooser.ExtensionFilter(Intl.intl("Smokeview Files"), "*.smv");
    /**
     * Matches every "*.ini" file, not only those written by Smokeview, since the pattern checks
     * just the extension.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_SMOKEVIEW_INI = new FileChooser.ExtensionFilter(Intl.intl("Smokeview INI Files"), "*.ini");
    public static final FileChooser.ExtensionFilter EXT_FILTER_STL = new FileChooser.ExtensionFilter(Intl.intl("STereoLithography Files"), "*.stl");
    /**
     * Two patterns let both the short and the long TARGA extension match, e.g. sky.tga and
     * sky.targa.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_TARGA = new FileChooser.ExtensionFilter(Intl.intl("TARGA Files"), "*.tga", "*.targa");
    public static final FileChooser.ExtensionFilter EXT_FILTER_TEXT = new FileChooser.ExtensionFilter(Intl.intl("Text Files"), "*.txt");
    /**
     * Only the three-letter "*.tif" pattern is given, so scan.tiff does not match this filter.
     */
    public static final FileChooser.ExtensionFilter EXT_FILTER_TIFF = new FileChooser.ExtensionFilter(Intl.intl("TIFF Files"), "*.tif");
    public static final FileChooser.ExtensionFilter EXT_FILTER_WAVEFRONT = new FileChooser.ExtensionFilter(Intl.intl("Wavefront"), "*.obj");
    public static final FileChooser.ExtensionFilter EXT_FILTER_WMV = new FileChooser.ExtensionFilter(Intl.intl("Windows Media Format"), "*.wmv");
    public static final FileChooser.ExtensionFilter EXT_FILTER_ZIP = new FileChooser.ExtensionFilter(Intl.intl("ZIP Files"), "*.zip");
}
