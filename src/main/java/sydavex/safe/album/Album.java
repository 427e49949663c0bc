package sydavex.safe.album;

/*
A folder of the device's images, shown by the path of its newest image

 */

public class Album {
    public final String name;
    public final String cover;

    public Album(String name, String cover) {
        this.name = name;
        this.cover = cover;
    }
}
