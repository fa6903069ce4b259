/*
 * Serializable record of one download's title, source URL, byte counts, percent progress and
 * flags. From these it derives a file name and a path under a MusicFree folder in external
 * storage. It also builds display strings that scale byte counts through Utilities. Progress
 * percent and bytes downloaded are set separately and never derived from each other here.
 */
package weltera;

import actionn.Utilities;

import android.os.Environment;

import java.io.File;
import java.io.Serializable;

public class SongDownload implements Serializable {

    private int internalId;
    private String title;
    private String fileUrl;
    private long fileSize;
    private long dataProgress;
    private int duration;
    private int progress;

    private boolean completed;
    private boolean downloading;
    private int id;

    /**
     * Needs a non-null title. Every character that is not an ASCII letter is dropped, then
     * internalId is prefixed: internalId 7 with title "My Song 2!" gives 7-MySong.mp3, and a title
     * with no letters gives 7-.mp3.
     */
    public String getFileName() {
        String
                fileName = getTitle().replaceAll("[^a-zA-Z]+","");  //Keep only letters
                fileName = fileName.replaceAll(" ", "_");           //Replace empty space with "_"
        fileName = getInternalId() + "-" + fileName + ".mp3";

        return fileName;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getPath() {
        // Joins the folder and the file name, so the path changes whenever title or internalId
        // changes.
        return getFileDirectory().getAbsolutePath() + "/" + getFileName();


    }

    /**
     * Only builds the File; the folder is not created here.
     */
    public File getFileDirectory(){
        File externalDirectory = Environment.getExternalStorageDirectory();
        File musicFolder = new File(externalDirectory.getAbsolutePath() + "/" + "MusicFree");


        return musicFolder;
    }

    public long getDataProgress() {
        return dataProgress;
    }

    public void setDataProgress(long dataProgress) {
        this.dataProgress = dataProgress;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDisplaySize(){
        return Utilities.convertToStringRepresentation(getFileSize());
    }

    public String getDisplayDownloaded(){
        return Utilities.convertToStringRepresentation(getDataProgress());
    }

    /**
     * Progress 50 with 1536 of 3072 bytes reads "50% - 1.5 KB/3 KB", and a zero byte count shows
     * as 0 KB.
     */
    public String getStatusString() {
        String status = getProgress() + "%";
        status += " - ";
        status += getDisplayDownloaded() + "/" + getDisplaySize();

        return status;
    }

    public int getInternalId() {
        return internalId;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


}
