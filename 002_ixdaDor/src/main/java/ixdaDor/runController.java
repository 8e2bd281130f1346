package ixdaDor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractButton;

// This is the thread that controls the running of a Java program being profiled. It relays
// the program's output to a text area and parses the results once the run is complete.
class runController extends Thread
{
   private boolean        running;
   private boolean        aborted;
   private AbstractButton owner;
   private Process        process;
   private ixdaDorTextArea  output;
   private String         cmdLine;
   private String         workDir;
   private boolean        doXML;
   private String         xmlOut;
   private Vector         chartList;

   // Constructor stores a handle to the button used to launch the process. The button
   // is re-enabled when the thread has finished.
   public runController(AbstractButton owner)
   {
      // Both flags are read and written only through the synchronized accessors, because the UI
      // thread sets them while this thread polls them.
      running   = true;
      aborted   = false;
      this.owner = owner;
      process    = null;
      doXML      = true;
      chartList  = null;
   }

   // Terminate the process when there are no further references to this class...
   protected void finalize()
   {
      // Assumes exec succeeded; if it failed, process is still null here.
      process.destroy();
   }

   // Self-explanatory methods for manipulating state flags...
   public synchronized boolean getAborted()
   {
      return(aborted);
   }

   public synchronized boolean getRunning()
   {
      return(running);
   }
   
   // Main code
   public void run()
   {
      int           nLines = 0;
      String        endLine;
      StringBuffer  b;
      char          c;
      int           ch;
      
      // Build the command line to run the launcher
      String[] cmdArray = new String[4];
                                 
      cmdArray[0] = "launcher";
      cmdArray[1] = workDir;
      cmdArray[2] = "java";
      cmdArray[3] = cmdLine;

      // Launch the command; its error output joins the output shown, so neither pipe fills up
      try
      {
         process = new ProcessBuilder(cmdArray).redirectErrorStream(true).start();
      }
      catch(IOException e)
      {
         output.append("Failed to execute: " + e.toString() + "\n");
         output.repaint();
         owner.setEnabled(true);
         owner.setText("Run   ");
         return;   
      }

      // Now read the process output until the termination message is seen
      BufferedInputStream  bis = new BufferedInputStream(process.getInputStream());
      
      b = new StringBuffer();
      
      while(getRunning() && !getAborted())
      {
         // Wait until next character is available
		 try
		 {
            // Polls every two seconds instead of blocking in read(), so the loop can notice the
            // running and aborted flags set from another thread; an interrupt ends only this wait,
            // not the outer loop.
            while(bis.available() == 0 && process.isAlive())
            {
               try
               {
                  if(Thread.interrupted())
                  {
                     break;
                  }
                  else
                     Thread.sleep(2000);
               }
               catch(InterruptedException e)
               {
                  break;
               }
            }
		 }
		 catch(IOException e)
		 {
            output.append("Error reading from process output: " + e.toString() + "\n");
            output.repaint();
            setAborted(true);
            break;
		 }

         // Re-checked after the wait, because the flags may have changed while sleeping and
         // reading now could block on a finished process.
         if(!getRunning() || getAborted())
            break;

		 // Read the next character
      	 try
      	 {
        	ch = bis.read();
      	 }
		 catch(IOException e)
		 {
            output.append("Error reading from process output: " + e.toString() + "\n");
            output.repaint();
            setAborted(true);
            break;
		 }
         
         // The launcher is gone without the terminating line: there is no profile to parse
         if(ch < 0)
         {
            owner.setText("Run   ");
            owner.setEnabled(true);
            return;
         }
         c = (char) ch;
         b.append(c);

         // If a new line has just been read, output the current line buffer and
         // clear it for the next one.
         if(c == '\n')
         {
            // Periodically clear the text area to save JVM resources when
            // running lots of loops
            if(++nLines == 500)
            {
               // Every 500 lines the text area is replaced, not appended to, so at most about 500
               // lines of output are kept at a time.
               output.setText("Truncating buffer...\n");
               nLines = 0;
            }
			   
            output.append(b.toString());
            output.repaint();
            
            // As soon as the terminating sequence is detected, exit from the loop, run is
            // complete.
            endLine = "JVM under ixdaDor control is terminating";
            
            // The line buffer still holds its trailing newline, so only the prefix is compared;
            // any line starting with this text ends the run, whatever follows it.
            if(endLine.regionMatches(0, b.toString(), 0, endLine.length()))
               setRunning(false);
            
            // Clearing only after a newline means a final line without one is never shown.
            b.setLength(0);
         }
      }

      // Nothing more is read from the launcher, so its output pipe is released
      try
      {
         bis.close();
      }
      catch(IOException e)
      {
      }

      // If process is aborted, finish right there
      if(getAborted())
      {
         output.append("Aborting run...\n");
         output.repaint();
         
         process.destroy();
         owner.setEnabled(true);
         
         return;
      }
       
      // If process was asked to analyse the results, do it now!
      owner.setEnabled(false);
            
      output.append("Parsing results, please wait\n");
      output.repaint();
                  
      if(doXML)
      {
         ixdaDorParser  theParser = new ixdaDorParser();
         
         try
         {
            theParser.parse(xmlOut);
         }
         catch(IOException e)
         {
            output.append("Failed to parse output: " + e.toString() + "\n");
            output.repaint();
            owner.setEnabled(true);
            return;
         }         
             
         ixdaDorFrame.theFrame.setChartList(theParser.getChartList());
         output.append("Finished Parsing...\n");
         
         int     ix;
         String  baseName;
         String  htmlURL;
         
         // If the path has no separator, lastIndexOf gives -1 and the base name becomes the whole
         // path.
         ix = xmlOut.lastIndexOf(File.separatorChar);
          
         baseName = xmlOut.substring(ix + 1);
      
         // Results are looked up in a Results directory beside the working directory, e.g.
         // out/run1 gives ../Results/run1/run1.html.
         htmlURL = System.getProperty("user.dir") + File.separator + 
                   ".." + File.separator + 
                   "Results" + File.separator + 
                   baseName + File.separator +
                   baseName + ".html";
         
         ixdaDorFrame.theFrame.setHTMLTab(htmlURL , xmlOut);
      }
         
      output.repaint();
      owner.setText("Run   ");
      owner.setEnabled(true);
   }

   // and more self-explanatory methods
   public synchronized void setAborted(boolean aborted)
   {
      this.aborted = aborted;
   }

   /**
    * Must be called before start(), since run reads these fields without synchronization.
    */
   public void setCommand(String workDir, String cmdLine, ixdaDorTextArea output, String xmlOut, boolean doXML)
   {
      this.cmdLine = cmdLine;
      this.output  = output;
      this.xmlOut  = xmlOut;
      this.workDir = workDir;
      this.doXML   = doXML;
   }

   public synchronized void setRunning(boolean running)
   {
      this.running = running;
   }
}
