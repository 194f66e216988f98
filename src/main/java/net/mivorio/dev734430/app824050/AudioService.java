package net.mivorio.dev734430.app824050;

public class AudioService extends android.app.Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) { return null; }
}
