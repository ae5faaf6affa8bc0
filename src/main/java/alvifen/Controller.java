/*
 * Sets up the preview window and tool frame and keeps the calibration color points that link a
 * color picked in the image to the color it should become. Mouse selections in the preview are
 * averaged into a color, which is stored as the selected or corrected color of the point chosen in
 * the tool frame. The defined points are turned into a ColorCorrection, which can be shown in the
 * preview or exported as an ImageMagick fx command placed between the pre and post scripts of a
 * preset. The ImageMagick directory, last load directory and preset name are kept in config.cfg in
 * the working directory. ImageMagick convert is also used to shrink images for the preview.
 */
package alvifen;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

public class Controller {
	/**
	 * Read only by test(); makeColorCorrection returns new instances and never stores them here.
	 */
	ColorCorrection cc;
	Window window;
	ToolFrame toolframe;
	
	int mouseDown = 0; // 0=no mouse button pressed, 1,2,3 = left,middle,right button pressed
	/**
	 * Press event of the current drag; its point is the fixed corner of the selection rectangle in
	 * mouseDragged and mouseReleased.
	 */
	MouseEvent mouseEvent;
    MouseEvent lastmouseEvent;
    
    /**
     * Pairs of a color picked in the image and its target color; the first two entries are the
     * black and paper-white points, and the same list object is given to ToolFrame.
     */
    private LinkedList<ColorPoint> colorPoints; 
    
    String IMAGEMAGICK_DIR = ""; //is loaded from config file
    String SCRIPTPRESET_NAME = "default"; //is loaded from config file. used for writing the pre- and postscript
    
    /**
     * One instance serves both button and motion events of the preview window.
     */
    private MyMouseListener myMouseListener = new MyMouseListener();
	
	public static void main(String[] args){
		new Controller();
	}
		
	/**
	 * Order matters: colorPoints must exist before ToolFrame receives it, and toolframe must exist
	 * before loadConfig writes the load directory and preset into it.
	 */
	public Controller(){
		colorPoints = new LinkedList<ColorPoint>();
		colorPoints.add(new ColorPoint(new Color(0,0,0),new Color(0,0,0)));  //get the control point for black
		colorPoints.add(new ColorPoint(new Color(255,255,255),new Color(255,255,255))); //get the control point for the paper brightest point
		
		window = new Window(260,200,800,600,"Preview",myMouseListener);
		toolframe = new ToolFrame(5,200,250,430, "Tools", this, colorPoints, searchPresets());
		
		// Loaded before the check below, because IMAGEMAGICK_DIR comes from the config file.
		loadConfig();
		
		//check if imagemagick exists
		File f = new File(IMAGEMAGICK_DIR + "convert.exe"); //check for windows version
	    // check if the file exists
	    if(!f.exists() || f.isDirectory()) { 	    	
	    	f = new File(IMAGEMAGICK_DIR + "convert");  //check for linux version
	           // check if the file exists
		    if(!f.exists() || f.isDirectory()) { 	        	    	
			    System.err.println("Imagemagick convert not found on specified path: " + IMAGEMAGICK_DIR);
		    	Object[] options = {"Enter path",
		                "Skip"};
		        
		        // Returns the index into options, so 0 is "Enter path"; closing the dialog returns
		        // -1 and is handled like "Skip".
		        int selectedOption = JOptionPane.showOptionDialog(null,
		        		"Imagemagick convert not found on specified path: "+IMAGEMAGICK_DIR+"\n"+"We need Imagemagick to resize for preview and load raw files",
		                "Imagemagick not found",
		                JOptionPane.YES_NO_CANCEL_OPTION,
		                JOptionPane.WARNING_MESSAGE,
		                null,
		                options,
		                options[1]);
		        
		        if(selectedOption==0){ //clicked "Enter path"    	
		        	String _filename = toolframe.chooseFileNoSave(true);
		        	String _impath;
		        	// indexOf only looks for "convert" within the last 13 characters, so it
		        	// matches a file named "convert" or "convert.exe" and not an earlier folder
		        	// name. For example, "/usr/bin/convert" (16 chars) searches from index 3,
		        	// finds it at 9 and keeps "/usr/bin/". A cancelled chooser ("") or another
		        	// file gives -1 and is handled like "Skip".
		        	int _convertindex = _filename.indexOf("convert", _filename.length()-13);
		        	if(_convertindex<0){
		        		System.err.println("No convert selected: "+_filename);
		        	}else{
		        		// The trailing separator is kept, since IMAGEMAGICK_DIR is joined directly
		        		// with "convert" elsewhere.
		        		_impath = _filename.substring(0, _convertindex);
		        		System.out.println("Selected path="+_impath);
		        		IMAGEMAGICK_DIR = _impath;
		        		// Written at once so the next start finds convert without asking again.
		        		saveConfig();
		        	}
		        }
		    }
	    }
		
		// With resize false the start image is read directly, so it shows even when ImageMagick
		// was skipped.
		loadAsCalibrationimage("grauverlauf_filmtest.png", false);
	}
	
	public class MyMouseListener implements MouseListener, MouseMotionListener{

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
			//when exiting window frame, stop displaying the mouse position
			window.setMousePos(null);			
		}

		@Override
		public void mousePressed(MouseEvent e) {
			// getButton gives 1, 2 or 3 for left, middle and right, matching the encoding noted on
			// mouseDown.
			mouseDown = e.getButton();
			mouseEvent = e;
		}

		@Override
		public void mouseReleased(MouseEvent e) {
            mouseDown=0;
            lastmouseEvent = e;
            // Hides the drag rectangle before the color is read.
            window.setSelectionRect(null, null);
			
            //average color of the selected rectangle
            Point start = new Point(mouseEvent.getX(),mouseEvent.getY());
            Point end = new Point(lastmouseEvent.getX(),lastmouseEvent.getY());
            
            // Averages the pixels between the press and release points; a null result means
            // nothing was picked.
            Color avgcolor = window.getAverageRectColor(start, end);
            
            // The tool frame's selected index is used directly into colorPoints, and it must be
            // inside the list.
            if (toolframe.getColorPointsList_selectedIndex() >= 0 && toolframe.getColorPointsList_selectedIndex()<colorPoints.size()){
	            ColorPoint ccp = colorPoints.get(toolframe.getColorPointsList_selectedIndex());
	            
	            if (avgcolor!=null){
	            	//left click
	            	if( e.getButton()==MouseEvent.BUTTON1){            		
	            		ccp.setSelectedColor(avgcolor);
	            		
	            		//if there are already 2 points defined (and we have just updated them), create an estimated default value
	            		//for this "cp" by iterating the CC, which gives us the point defined by the 2 first points assuming a linear system
	            		if(ccp.getCorrectedColor()==null && numberOfDefinedColorPoints(colorPoints)>=2){
	            			// Built from every point defined at this moment.
	            			ColorCorrection _cc = makeColorCorrection(colorPoints);
	            			Color pixelColorProcessed =_cc.getProcessedColor(avgcolor);
	            		 	// Collapses the estimate to a gray with integer division, for example
	            		 	// processed (100,121,140) gives v=120.
	            		 	int v = (pixelColorProcessed.getRed()+pixelColorProcessed.getGreen()+pixelColorProcessed.getBlue())/3;
	            		 	
	            		 	System.out.println("avgcolor:"+avgcolor.getRed());
	            		 	System.out.println("pixelColorProcessed:"+pixelColorProcessed.getRed());
	            		 	System.out.println("v:"+v);
	            		 	
	            		 	ccp.setCorrectedColor(new Color(v,v,v));
	            		}
	            		
	            	//right click
	            	}else if( e.getButton()==MouseEvent.BUTTON3){
	            		// Right click sets the target color directly, replacing any estimate; the
	            		// middle button changes nothing.
	            		ccp.setCorrectedColor(avgcolor);
	            	}
	            }else{	//if avgcolor==null
	            	System.err.println("No color has been picked");
	            }
            }else{
            	System.err.println("No item was selected");
            }
           
           // Runs on every release, the error paths included.
           toolframe.updateColorPointsList();            
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			// Anchored at the press point and stretched to the current pointer position.
			window.setSelectionRect(mouseEvent.getPoint(), e.getPoint());
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			//set mouse position for the preview window
			window.setMousePos(e.getPoint());
		}
		
	}
	
	public void enableColorCorrection(){
		// Built from the points at this moment; points changed later are not part of this
		// instance.
		window.applyColorCorrection(makeColorCorrection(colorPoints));
		System.out.println("CC enabled");
	}
	public void disableColorCorrection(){
		// Passing null turns the correction off in the window.
		window.applyColorCorrection(null);
		System.out.println("CC disabled");
	}
	public void enableOverUnderExposureDisplay(){
		window.setOverUnderExposureDisplay(true);
		System.out.println("Over/Underexposure display enabled");
	}
	public void disableOverUnderExposureDisplay(){
		window.setOverUnderExposureDisplay(false);
		System.out.println("Over/Underexposure display disabled");
	}
	/**
	 * Collects only points whose isDefined is true, keeping list order, into six parallel arrays
	 * where index n of each array belongs to the same point.
	 */
	public ColorCorrection makeColorCorrection(LinkedList<ColorPoint> pcp){
		int nodcp = numberOfDefinedColorPoints(pcp);
		// Arrays are sized by the defined count, so n ends exactly at nodcp after the loop.
		double[] correctedRed = new double[nodcp];		
		double[] selectedRed = new double[nodcp];
		double[] correctedGreen = new double[nodcp];		
		double[] selectedGreen = new double[nodcp];
		double[] correctedBlue = new double[nodcp];		
		double[] selectedBlue = new double[nodcp];
		
		int n = 0; //index into the arrays of defined points
		for (int i=0;i<pcp.size();i++){
			ColorPoint _cp = pcp.get(i);
			if (_cp.isDefined()){
				// Channels are scaled from 0..255 to 0..1 with double division, for example 128
				// becomes about 0.502.
				correctedRed[n]=_cp.getCorrectedColor().getRed()/255d;
				correctedGreen[n]=_cp.getCorrectedColor().getGreen()/255d;
				correctedBlue[n]=_cp.getCorrectedColor().getBlue()/255d;
				selectedRed[n]=_cp.getSelectedColor().getRed()/255d;
				selectedGreen[n]=_cp.getSelectedColor().getGreen()/255d;
				selectedBlue[n]=_cp.getSelectedColor().getBlue()/255d;
				n++;
				}
		}		
		return new ColorCorrection(correctedRed,selectedRed,correctedGreen,selectedGreen,correctedBlue,selectedBlue);
	}
	public int numberOfDefinedColorPoints(LinkedList<ColorPoint> pcp){
		int count = 0;
		for (int i=0;i<pcp.size();i++){
			if (pcp.get(i).isDefined()){
				count+=1;
			}
		}
		return count;					 
	}
	
	/**
	 * Returns null when reading fails in any way, and ImageIO.read also returns null when no
	 * reader supports the file.
	 */
	public BufferedImage loadImage(String pfilename){
        BufferedImage img=null;
		
        try{
	       img = ImageIO.read(new File(pfilename));
		}
		catch(Exception e){
			//do nothing
		}
        
		return img;
	}
	public void loadAsCalibrationimage(String pfilename){
		loadAsCalibrationimage(pfilename, true);
	}
	public void loadAsCalibrationimage(String pfilename, boolean resize){
		
		File _fwindows = new File(IMAGEMAGICK_DIR + "convert.exe"); //check for windows version
		File _flinux = new File(IMAGEMAGICK_DIR + "convert"); //check for linux version	
	    
		// Resizing needs both the flag and either convert binary; otherwise the original file is
		// loaded unchanged.
		if(resize && ( _fwindows.exists() && !_fwindows.isDirectory() || 
					   _flinux.exists() && !_flinux.isDirectory() ) )
		{//if imagemagick exists
						
			String newpfilename = "preview.jpg";
			
			String[] imagemagick_preview=new String[7];					
			imagemagick_preview[0] = IMAGEMAGICK_DIR + "convert";
			imagemagick_preview[1] = pfilename; //original
			imagemagick_preview[2] = "-resize";
			// ImageMagick reads WxH, such as 800x600, as a box the image is fitted into with its
			// aspect ratio kept.
			imagemagick_preview[3] = window.getWindowWidth()+"x"+window.getWindowHeight();
			imagemagick_preview[4] = "-filter";
			
			/* Performs a Gaussian scale, which is very slow, but yields the best possible version of your resized image.*/
			imagemagick_preview[5] = "Gaussian";
			
			// Written to the working directory and overwritten on every resize.
			imagemagick_preview[6] = newpfilename; //new
						
			System.out.println("Resizing: "+Arrays.toString(imagemagick_preview));
					
			// Each argument is passed on its own with no shell, so paths with spaces need no
			// quoting.
			ProcessBuilder pb = new ProcessBuilder(imagemagick_preview);
			// Merging stderr into stdout lets one reader drain all output; reading to the end
			// before waitFor keeps convert from blocking on a full pipe.
			pb.redirectErrorStream(true);
			
			try{
				Process p = pb.start();
	
				BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
	            String line = null; 
	            
	            while ( (line = br.readLine()) != null) 
	               System.out.println(line);
	            
	            int _exitcode = p.waitFor();
	            System.out.println(_exitcode); 
	            // A nonzero exit counts as failure, so pfilename still names the original file.
	            if(_exitcode!=0) throw new Exception("convert exited with "+_exitcode);
				
				//finally use the resized picture
				pfilename = newpfilename;
			}catch(Exception e){
				// After any failure the original, unresized file is loaded below.
				System.err.println("Exception");
				System.err.println(e.getMessage());
				JOptionPane.showMessageDialog(null, "Imagemagick process wasn't sucessfull "+"\n"+"Does "+IMAGEMAGICK_DIR+"convert"+" exist?", 
		        		"Imagemagick error", 
		        		JOptionPane.ERROR_MESSAGE);
			}
		}
		
		// Runs whether or not resizing worked.
		BufferedImage calibrationImage = loadImage(pfilename);
		window.setImage(calibrationImage);			
	}
	/**
	 * Writes a script made of the preset's pre file, one line with the fx command and then the
	 * post file.
	 */
	public void exportCurve(String pfile, int pdecimals){
		ColorCorrection cc = makeColorCorrection(colorPoints);
		// pdecimals is handed straight to getIMfx.
		String imcmd = cc.getIMfx(pdecimals);		 
		
		System.out.println("Writing batch file to " + pfile);
		System.out.println(imcmd);
		
		String preFile = "presets/"+SCRIPTPRESET_NAME+"/pre.sh";
		String postFile = "presets/"+SCRIPTPRESET_NAME+"/post.sh";
		
		// Only Windows switches to .cmd files; Linux and any other system use the .sh files.
		if(System.getProperty("os.name").startsWith("Windows")){ //if on windows
			System.out.println("Detected Windows");
			
			preFile = "presets/"+SCRIPTPRESET_NAME+"/pre.cmd";
			postFile = "presets/"+SCRIPTPRESET_NAME+"/post.cmd";
		
		}else if(System.getProperty("os.name").startsWith("Linux")){//if on linux
			System.out.println("Detected Linux");
		}else{
			System.out.println("!! OS not supported?");
		}
		System.out.println("->Using "+preFile+" and "+postFile );
		
		BufferedWriter bw = null;
		BufferedReader br = null;
		 try {
	            File outputScriptfile = new File(pfile);
	            // FileWriter truncates or creates the output before pre is opened. A missing
	            // preset file therefore leaves an empty or partial, not executable script behind.
	            bw = new BufferedWriter(new FileWriter(outputScriptfile));
	            
	            String currentLine="";
	            br = new BufferedReader(new FileReader(new File(preFile)));	            
	            while ((currentLine = br.readLine()) != null) {
	                bw.write(currentLine);
	                bw.newLine();
	            } 
	            
	            bw.write(imcmd);
	            bw.newLine();
	                       		     		
	            // Closed before br is pointed at the post file.
	            br.close();
	            br = new BufferedReader(new FileReader(new File(postFile)));
	            while ((currentLine = br.readLine()) != null) {
	                bw.write(currentLine);
	                bw.newLine();
	            }   
	            
	            bw.flush();
	            bw.close();
	            br.close();
	            
	            //after closing the file, if on Linux, set the created file executable
	            if(System.getProperty("os.name").startsWith("Linux")){
	            	// Owner-only execute bit, set only on Linux after the writer is closed.
	            	boolean osf_executable = outputScriptfile.setExecutable(true, true); //make it executable for the owner
	            	if(osf_executable){
	            		if(outputScriptfile.canExecute()){
	            			System.out.println("File is now executable");
	            		}else{
	            			System.err.println("!! Output file "+pfile+" was set executable, but is not executable!");
	            			JOptionPane.showMessageDialog(null, "Output file "+pfile+" was set executable, "+"\n"+"but is not executable! "+"\n"+"Make it executable yourself", 
					        		"Output not executable", 
					        		JOptionPane.WARNING_MESSAGE);
	            		}
	            	}else{
	            		System.err.println("!! Output file "+pfile+" wasnt set executable!");
	            		JOptionPane.showMessageDialog(null, "Output file "+pfile+" wasnt set executable! "+"\n"+"Make it executable yourself", 
				        		"Output not executable", 
				        		JOptionPane.WARNING_MESSAGE);
	            	}
	            }
	            
		 }catch (Exception e){
			 // Any exception, a missing pre or post file included, ends here with an error dialog.
			 System.err.println("!! Couldnt write file "+pfile);
			 System.err.println("Check if files pre.cmd and post.cmd (.sh for Linux) exist!");

	         JOptionPane.showMessageDialog(null, "Check if the following files exist! "+"\n"+"Prefile="+preFile+"\n"+"Postfile="+postFile+"\n", 
		        		"Couldnt write file "+pfile, 
		        		JOptionPane.ERROR_MESSAGE);	         
		 }finally{
			 // Closing again after a successful run does nothing, since closing a closed stream
			 // has no effect.
			 try{ if(br!=null) br.close(); }catch(Exception e){}
			 try{ if(bw!=null) bw.close(); }catch(Exception e){}
		 }
	}
	/**
	 * Reads lines of the form key::value; unknown keys and lines without "::" are printed and
	 * skipped, and a repeated key keeps its last value.
	 */
	public void loadConfig(){
		
		System.out.println("loading config..");
		
        String currentLine="";
		try{
			BufferedReader br = new BufferedReader(new FileReader(new File("config.cfg")));
			
            while ((currentLine = br.readLine()) != null) {            	
            	// "imagemagick::/usr/bin/" splits into two parts, while "loaddir::" gives only
            	// one, since split drops trailing empty strings, so an empty value keeps the
            	// default; a value containing "::" is cut at it.
            	String [] linesplit = currentLine.split("::");
            	System.out.print(linesplit[0]);
            	if (linesplit.length>1){
            		System.out.println(" -> "+linesplit[1]);
	            	if(linesplit[0].equals("loaddir")){
	            		toolframe.setLastFileDirectory(new File(linesplit[1]));
	            		           		
	            	}else if(linesplit[0].equals("imagemagick")){
	            		IMAGEMAGICK_DIR = linesplit[1];		            		
	            		
	            	}else if(linesplit[0].equals("scriptpreset")){
	            		SCRIPTPRESET_NAME = linesplit[1];            		
	            	}
            	}
            } 
            br.close();
           
		}catch(Exception e){
			e.printStackTrace();
			System.err.println("Couldnt load config file 'config.cfg': "+e.getMessage());
			JOptionPane.showMessageDialog(null, "Couldnt load config file 'config.cfg' "+"\n"+"No configuration loaded. Using default", 
	        		"Load error", 
	        		JOptionPane.WARNING_MESSAGE);
		}
		System.out.println("Scriptpreset="+SCRIPTPRESET_NAME);
		
		// Runs even when loading failed, so the tool frame then gets "default".
		toolframe.setPreset(SCRIPTPRESET_NAME);
	}
	/**
	 * Rewrites the whole file with the three keys that loadConfig reads.
	 */
	public void saveConfig(){
		try{
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File("config.cfg")));
			
			String _lastdir = "";
			// With no directory known, an empty loaddir is written, which loadConfig later skips.
			if(toolframe.getLastFileDirectory()!=null)
				_lastdir = toolframe.getLastFileDirectory().getAbsolutePath();
			
			bw.write("loaddir::"+_lastdir);
			bw.newLine();
			bw.write("imagemagick::"+IMAGEMAGICK_DIR);
			bw.newLine();
			// The last line has no newline; readLine still returns it.
			bw.write("scriptpreset::"+SCRIPTPRESET_NAME);

            bw.flush();
            bw.close();
		}catch(Exception e){			
			e.printStackTrace();
			System.err.println("Couldnt save config file 'config.cfg'");
			JOptionPane.showMessageDialog(null, "Couldnt save config file 'config.cfg'", 
	        		"Save error", 
	        		JOptionPane.WARNING_MESSAGE);
		}
	}
	/**
	 * Returns the names of the subdirectories of presets/; File.list returns null if presets/ is
	 * missing or not a directory.
	 */
	private String[] searchPresets(){		
		File file = new File("presets/");
		String[] directories = file.list(new FilenameFilter() {
		  @Override
		  public boolean accept(File current, String name) {
		    return new File(current, name).isDirectory();
		  }
		});

		System.out.println("Found Presets: "+Arrays.toString(directories));
		
		return directories;
	}
	
	/**
	 * Stored and written to config.cfg at once, so exportCurve and the next start use it.
	 */
	public void setPreset(String ppresetname){
		SCRIPTPRESET_NAME = ppresetname;
		saveConfig();		
	}
	
	public void test(){
	     double[] correctedRed = new double[3];
	     // Sample corrected values span the 0 to 1 range used by makeColorCorrection, paired by
	     // index with the selected values below.
	     correctedRed[0] = 0; correctedRed[1] = 0.5; correctedRed[2] = 1;
	     double[] selectedRed = new double[3];
	     selectedRed[0] = 0.761; selectedRed[1] = 0.49; selectedRed[2] = 0.373;
	     
		 cc.calculateCurves();
	}
}
