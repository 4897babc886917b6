package inferno;

import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import merlin.MerlinApp;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/**
 * Can run a Pathfinder simulation file quickly.
 */
public class TestSim extends Application
{
    static Logger LOGGER;
    
    /** Alternate usage:<ul>
     * <li> Run all models in given directories: {@literal TestSim dir1 dir2 ...}
     * <li> Run one model, writing output to given file: {@literal TestSim modelFilePath outFileName}
     * </ul>
     * 
     * Otherwise, main UI usage:
     * <ul>
     * <li> Then directly pick the model file from a file dialog. 
     * </ul>
     */
    public static void main(String[] args) throws Throwable {new TestSim(args).run(args);}
    
    static
    {
        System.setProperty("sun.awt.exception.handler", TestSim.class.getName());
        
        // Logging is configured before the logger below is obtained.
        TeciLogging.init(Level.INFO);
        try {UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());} catch (Exception e) {e.printStackTrace();}
        
        LOGGER = Logger.getLogger(TestSim.class.getName());
    }
    
    public TestSim(String[] args) {super(TestSim.class.getSimpleName(), args, null, 0);}
    
    @Override
    public void handle(Throwable ex)
    {
        ex.printStackTrace();
        // Exits with status 0 even though an error occurred.
        System.exit(0);
    }

    /**
     * Runs all models in the given directories, or a single model file.
     */
    private void run(String[] args) throws Throwable
    {
        // force initialization on main thread
        SIUS.getInstance();
        EnglishUS.getInstance();
        
        File inp = null; //input file or directory of input files
        
        //Use multi mode if run w/ any num of existing directories as args
        boolean multiMode = args.length>0;
        
        if (multiMode)
        {
            inp = new File(args[0]); //just get first to see if it even exists/is a directory
            // Only the first argument decides the mode. If it is a directory, every other argument
            // must be one too (checked below); otherwise an existing first argument is run as a
            // single model file.
            multiMode = inp!=null && inp.isDirectory();
        }

        if (multiMode) //run all the directories' models
        {
            // process directory arguments
            List<File> indirs = new ArrayList<>();
            for (String dir : args)
            {
                File indir = new File(dir);
                if (!indir.isDirectory())
                {
                    LOGGER.severe(String.format("Provided argument %s is not a directory.\n", dir));
                    // One non-directory argument stops the run before any model is started.
                    return;
                }
                indirs.add(indir);
            }
            
            runAll(indirs);
        }
        else //run single given (ui) 
        {
            if (inp==null || !inp.exists())
            {
                // try to open a file with a file open menu
                Properties prefs = new Properties();
                File propFile = new File("inferno.props");
                // Creating the file first lets load succeed on the very first run.
                if(!propFile.exists()) propFile.createNewFile();
                prefs.load(new FileInputStream(propFile));
                String lastDirStr = prefs.getProperty("last_dir", "");
                File lastDir = new File(lastDirStr);
                inp = new guiJFXFileChooser(
                                       lastDir.getName(),
                                       lastDir.getParent(),
                                       null,
                                       Boolean.valueOf(true),
                                       Boolean.valueOf(true),
                                       Boolean.valueOf(false),
                                       new ExtensionFilter[]{FileFilters.EXT_FILTER_INFERNO, FileFilters.EXT_FILTER_PATHFINDER, FileFilters.EXT_FILTER_ZIP}
                ).showOpenDialog();
                if (inp==null) return; //don't continue
                
                // save the last dir
                prefs.setProperty("last_dir", inp.getAbsolutePath());
                // The stored value is the chosen file's path, not its folder; the next dialog
                // splits it back into a file name and a parent folder.
                prefs.store(new FileOutputStream("inferno.props"),"");
            }
            
            assert inp!=null;

            Optional<PrintStream> fileOut = Optional.empty();    //useful in single mode only; write output to given filename instead of pth's 
            if (args.length>1)
                fileOut = Optional.of(new PrintStream(new File(inp.getParentFile(), args[1])));

            runSingle(inp, fileOut, true);
        }
    }

    /**
     * Runs given input file; optionally exiting afterwards
     * @param pthfile
     * @throws java.lang.Throwable
     */
    private void runSingle(File pthfile, Optional<PrintStream> fileOut, boolean zExit) throws Throwable
    {
        TimeAccum timeAccum = new TimeAccum();
        timeAccum.begin("INFERNO");
        
        timeAccum.begin("STARTUP");
        Engine engine = loadEngine(pthfile, timeAccum);
        Param param = engine.getKB().getParams();
        // change written output location
        if(fileOut.isPresent()){
            param.out = fileOut.get();
            // Errors go to the same stream as normal output.
            param.err = param.out;
        }
        // add a closed listener to the view to exit when it is closed
        if(engine.getGLView() != null)
            engine.getGLView().addWindowListener(new WindowAdapter() { public void windowClosed(WindowEvent e)
            {
                // A finished engine exits on close without asking. Otherwise the answer only exits
                // when zExit is true, so in directory runs the dialog never ends the process.
                if(engine.isFinished()) System.exit(0);
                if(JOptionPane.showConfirmDialog(null, "Would you like to exit inferno?", "Exit?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION && zExit)
                    System.exit(0);
            }});
        timeAccum.end("STARTUP");
            
        // add an observer to the engine so we can monitor the progress of the problem
        engine.addObserver(new EngineObserver(pthfile.getName()));
        // run engine
        engine.run(loadPrefs());
        engine.waitUntilFinished(100);
        timeAccum.end("INFERNO");
        
        // With a view open, exiting is left to the window listener above.
        if(engine.getGLView() == null && zExit)
                System.exit(0);
    }
    
    /** Plays back every model in the given directories. */
    private void runAll(Collection<File> indirs) throws Throwable 
    {
        // all args are 'real' directories
        assert indirs.stream().allMatch(indir -> {assert indir.isDirectory(): String.format("%s is not a directory.", indir); return true;});
        
        // Look for files only at first level below given directory.
        
        List<File> fpFiles = indirs.stream().flatMap(indir ->
        {
           // Only .pth files directly inside each folder are taken; zip and txt inputs are not
           // picked up in directory mode.
           File[] files  = indir.listFiles((dir, name) -> name.endsWith(".pth"));
           // listFiles returns null for an unreadable folder or an I/O error; that folder then
           // contributes no models.
           if (files==null) {return Arrays.stream(new File[]{});}
           return Arrays.stream(files);
        }).toList(); // Currently we will get same file more than once if both arg directories are same
        
        List<Path> inputs = new ArrayList<>();
        for (File file : fpFiles) {inputs.add(Paths.get(file.getAbsolutePath()));}
        sortModelPaths(inputs);
        
        for (Path inp : inputs)
        {
            LOGGER.info(String.format("Running %s%n", inp.toString()));
            // zExit is false, so each run returns and the next model starts; the process exits
            // once after the loop.
            runSingle(inp.toFile(), Optional.empty(), false);
        }
        
        // Force close even w/ no gui
        System.exit(0);
    }
    
    @SuppressWarnings("resource")
    private static Engine loadEngine(File pthfile, TimeAccum timeAccum) throws FileNotFoundException, Throwable
    {
        File inDir = pthfile.getAbsoluteFile().getParentFile();
        
        String ext = FilenameManager.splitFilename(pthfile.getName())[1].toLowerCase();
        if(ext.equals("zip")){
            try (ZipFile zip = new ZipFile(pthfile)) {
                // The single entry's own name picks the format below, so a zip must hold exactly
                // one .pth or .txt file. inDir stays the zip's folder.
                if(zip.size() != 1)
                    throw new IOException(String.format("Expected \"%s\" to contain exactly one file but contains %d.", pthfile.getName(), zip.size()));
                Enumeration<? extends ZipEntry> e = zip.entries();
                ZipEntry ze = e.nextElement();
                try(InputStream is = zip.getInputStream(ze)) {
                    // Returning inside both try-with-resources blocks closes the entry stream and
                    // the zip once loadEngine returns, so the loader must have read all it needs
                    // by then.
                    return loadEngine(inDir, ze.getName(), timeAccum, is);
                }
            }
        }else{
            try (FileInputStream inst = new FileInputStream(pthfile)) {
                return loadEngine(inDir, pthfile.getName(), timeAccum, inst);
            }
        }
    }
    
    private static Engine loadEngine(File inDir, String fullname, TimeAccum timeAccum,
                                     InputStream inst) throws FileNotFoundException, Throwable
    {
        String ext = FilenameManager.splitFilename(fullname)[1].toLowerCase();
        switch(ext){
            case "txt":{
                KB kb    = createKbFromTxt(inDir, fullname, inst);
                initGraphics(kb.getParams());
                return new Engine(kb, kb.getParams(), timeAccum);
            }
            case "pth":{
                KB kb = ParsePth.load(inst, inDir, fullname, null, 1);
                kb.init(EmptyTaskProgress.INSTANCE);
                initGraphics(kb.getParams());
                return new Engine(kb, kb.getParams(), timeAccum);
            }
        }
        throw new IOException(String.format("Unsupported file type for file: %s", fullname));
    }
    
    /** utility to load the app preferences; empty preferences if they can't be read */
    private static TeciProps loadPrefs(){ try {return MerlinApp.loadAppPreferences();} catch (IOException ex) {return new TeciProps();}}
    
    /**
     * Initialize graphics libraries
     */
    private static void initGraphics(Param param)
    {
        if(param.show_vis)
        {
            // A slower value of 0 is replaced only when visualization is shown.
            if(param.slower == 0)
                param.slower = 15;
            System.loadLibrary("FreeImage");
            // If the first load fails for any reason, jawt is loaded and Pathfinder_jni is
            // retried; a failure on the retry propagates.
            try {loadLib("Pathfinder_jni");}    //avoid loading the deps if possible
            catch(Throwable t) {                
                loadLib("jawt");
                loadLib("Pathfinder_jni");
            }
        }
    }
    
    @SuppressWarnings("CallToThreadDumpStack")
    private static KB createKbFromTxt(File inDir, String fullname, InputStream inst) throws InvalidPathException
    {
        // create a parser
        SimpleParser parse = new SimpleParser(inst, inDir, fullname);
        // attempt to parse
        try
        {
            parse.run();
        }
        catch(Exception e)
        {
            LOGGER.severe("parse error [line " + parse.getLastLineN() + "]: " + parse.getLastLine());
            LOGGER.severe(e.getLocalizedMessage());
            e.printStackTrace();
            // A parse error ends the process with status 1 instead of throwing, so callers only
            // ever get a parsed KB.
            System.exit(1);
        }

        /* setting output file names here instead of in the parser,
         * defaulting them to the input name
         */
        Param param = parse.getParam();
        // fullname reaches here only with a txt extension, so a dot exists; e.g. "run.txt" gives
        // "run" and outputs such as run_occupants.csv in inDir. The {id} text is kept literally in
        // the name.
        String baseOutBuff = fullname.substring(0, fullname.lastIndexOf('.'));
        param.set("out_occ_cumulative", new File(inDir, baseOutBuff + "_occupants.csv").getPath());
        param.set("out_occ_detailed",   new File(inDir, baseOutBuff + "_occupants_detailed.csv").getPath());
        param.set("out_occ_individual", new File(inDir, baseOutBuff + "_occupant_{id}.csv").getPath());
        param.set("out_occ_params",     new File(inDir, baseOutBuff + "_occupant_params.csv").getPath());
        return parse.getKB();
    }

    /**
     * Left empty: native libraries are loaded in initGraphics, and only when visualization is
     * shown.
     */
    @Override @SuppressWarnings("override")
    protected void loadLibraries(){}

    @Override @SuppressWarnings("override")
    public boolean isInstallFolder(File f)
    {
        return isInstallFolderDefault(f);
    }
    
    /**
     * Takes a list of file paths, and sorts them based on the last number before the ".pth", based on the assumption
     * that they're sequentially numbered. eg. model_1.pth, model_2.pth, ... model_12.pth, model_13.pth
     * @param inputs
     */
    private static void sortModelPaths(List<Path> inputs)
    {
        // Sort files using numbers & Apply sort to provided arraylist
        try
        {
            // Sorts by the text after the last underscore up to the first dot; e.g. "model_12.pth"
            // gives 12, so model_2 runs before model_12. A name like "model.pth" throws
            // NumberFormatException out of the sort.
            inputs.sort((f1, f2) ->
            {
                String[] files1 = f1.getFileName().toString().split("_");
                String[] files2 = f2.getFileName().toString().split("_");
                int f1Num = Integer.parseInt((files1[files1.length-1].split("\\."))[0]);
                int f2Num = Integer.parseInt((files2[files2.length-1].split("\\."))[0]);
                return Integer.compare(f1Num, f2Num);
            });
        }
        catch(NumberFormatException e){
            // The fallback compares whole file names, so model_12.pth comes before model_2.pth. It
            // re-sorts the entire list.
            inputs.sort(Comparator.comparing(f -> f.getFileName()));
        }
    }
    
    /**
     * An observer that writes to the log all the updates from the engine.
     */
    static class EngineObserver implements Observer{
        
        private final String d_probId;
        
        public EngineObserver(String probId){
            d_probId = probId;
        }
        
        @Override
        public void update(Observable o, Object arg) {
            // The argument must be an IPropertySet whose four entries hold exactly these boxed
            // types. Any other type throws ClassCastException, and a missing numeric entry fails
            // on unboxing.
            IPropertySet ps = (IPropertySet) arg;
            long tstep = (Long    ) ps.get(Engine.META_TIME_TS);
            double simt         = (Double  ) ps.get(Engine.META_TIME_SIM);
            double elapsed      = (Double  ) ps.get(Engine.META_TIME_WALL);
            int occremain       = (Integer ) ps.get(Engine.META_OCCS_REM);
            
            String report = String.format("TS=%5d  T=%8.3f  T_WALL=%8.3f  OCCS=%5d INPUT=%s%n", tstep, simt, elapsed, occremain, d_probId);
            TestSim.LOGGER.info(report);
        }
    }
}
