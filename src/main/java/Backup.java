import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;

public class Backup extends JFrame {
    String fehlerDE = "Fehler beim Datenbackup! ";
    
    public Backup() throws Exception{
        System.out.println("Spawning window");
        // The dialog is modal and shown in its constructor, so this line blocks until the user
        // answers and result is final afterwards.
        BackupDialog dialog = new BackupDialog(this);
        System.out.println("result is here");
        
        if (dialog.result) { //User wants to backup so continue
            String wieplanDirectory = getWieplanDirectory();
            
            String zipFileName = getZipFileName(true); //Get new filename
            
            if (zipFileName != null){
                try { //do the backup
                    zipBackup(wieplanDirectory, zipFileName);
                }
                catch(IOException e){
                    e.printStackTrace();
                    throw new Exception(fehlerDE+e.toString());
                }
            }
        }
        
        //Start the uninstaller on exit and finish
        Runtime.getRuntime().addShutdownHook(new UninstallOnShutdownHook());
        // The shutdown hook only runs because System.exit starts the JVM shutdown, so the hook
        // must be registered before this call and the uninstaller starts whether or not a backup
        // was made.
        System.exit(0);
    }
    
    private void zipBackup(String directory, String zipFileName) throws IOException {
        // If either recurBackup call throws, the stream is still closed, but the zip file is left
        // incomplete.
        ZipOutputStream zipStream = new ZipOutputStream(new FileOutputStream(zipFileName));
        try {
            //Add all files of projects and data to the zip file
            recurBackup(zipStream, "projects/", directory);
            recurBackup(zipStream, "data/", directory);
        } finally {
            //Finished
            zipStream.close();
        }
    }

    private void recurBackup(ZipOutputStream zipStream, String path, String directory) throws IOException {
        byte[] buffer = new byte[512]; //Buffer of 512 Bytes, Bytes are read and written in this interval
        // Paths are joined by plain concatenation, so directory must end with a separator, e.g.
        // "../" + "projects/" gives "../projects/".
        File[] files = new File(directory+path).listFiles();
        
        // listFiles returns null when the folder is missing or unreadable, so a missing projects
        // or data folder fails the backup.
        if (files == null)
            throw new IOException("Ordner nicht lesbar: "+directory+path);
        for (int i=0;i<files.length;i++){
            if (files[i].isDirectory()) //Directory so do recursion
                recurBackup(zipStream,path+files[i].getName()+"/", directory);
            else if (files[i].isFile()){ //File so read and write
                InputStream in = new FileInputStream(files[i].getPath());
                try {
                    // Entry names keep the folder prefix, so a file such as "../data/a/b.txt" is
                    // stored as "data/a/b.txt".
                    zipStream.putNextEntry(new ZipEntry(path+files[i].getName()));

                    int len; 
                    while ((len = in.read(buffer)) != -1) { //Read until end is reached and write
                        zipStream.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                }
                
                // Each entry is closed only after the whole file is copied, because a zip stream
                // takes one open entry at a time.
                zipStream.closeEntry(); //Entry finished
            }
        }
    }

    private String getZipFileName(boolean save) {
        String extension = "zip";
        JFileChooser chooser = new JFileChooser();
        
        chooser.addChoosableFileFilter(new FileFilter() {
            public boolean accept(File file) { return file.getPath().endsWith("."+extension); }
            public String getDescription() { return "ZIP Files"; }
        });
        chooser.setSelectedFile(new File("wieplan_backup."+extension));
        
        String fileName = null;
        int returnVal;
        
        if (save)
            returnVal = chooser.showSaveDialog(null);
        else
            returnVal = chooser.showOpenDialog(null);
        
        if(returnVal == JFileChooser.APPROVE_OPTION) { //User clicked ok
            File file = chooser.getSelectedFile();
            if(file != null){
                fileName = file.getPath();
                // A chosen name like "backup" becomes "backup.zip", and a name that already ends
                // in ".zip" stays as it is.
                if (!fileName.endsWith("."+extension))
                    fileName = fileName+"."+extension;
            }
        }
        return fileName;
    }

    private String getWieplanDirectory(){
        // This path is relative to the working directory, so the backup only finds the data when
        // the program is started from its own folder.
        return "../";
    }

    
    public static void main(String[] args){
        try{
            new Backup();
        }
        catch (Exception e){
            e.printStackTrace(); //report the error
            System.exit(1); //end, the invisible frame would keep the program running
        }
    }
}
