package polis.app.callrecorder.data;

/**
 * One recording row: its file, when it was made and its flags.
 */
public class Recording {

    private long id;
    private String name;
    private String number;
    private String note;
    private String path;
    private long date; // milliseconds since the epoch
    private int favorite;
    private int locked;
    private int uploadState; // 0 not uploaded, 1 Dropbox, 2 Google Drive

    public Recording(String name, String path, long date) {
        this.name = name;
        this.path = path;
        this.date = date;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDate() {
        return date;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public int getLocked() {
        return locked;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }
}
