// Starts the stand-in servers together (REST, room signalling, live IM) on this machine and points the
// app's settings at them. Used by tests and by the start command (Start).
package standin;

public class StandIns {
    public final RestServer rest;
    public final RoomServer room = new RoomServer(0);
    public final LiveImServer im = new LiveImServer(0);

    public StandIns() throws java.io.IOException {
        rest = new RestServer(0);
    }

    public StandIns start() throws Exception {
        room.start();
        im.start();
        rest.setSignalling("http://127.0.0.1", room.port());
        rest.start();
        System.setProperty("vvroom.server", rest.url());
        System.setProperty("liveroom.im", "http://127.0.0.1:" + im.port() + "/");
        System.setProperty("vvroom.htmlppt", rest.url() + "resources/ppt/ppt_16830178/ppt.html");
        return this;
    }

    public void stop() {
        rest.stop();
        room.stop();
        im.stop();
    }
}
