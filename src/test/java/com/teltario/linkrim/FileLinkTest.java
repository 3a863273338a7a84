package com.teltario.linkrim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileLinkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LinkRimHost host;
    private LinkRimService service;

    /** The media provider's scan call, as MediaStore.scanFile makes it. */
    public static class MediaProvider extends ContentProvider {
        final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            scanned.add(method + " " + path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + scanned.size()));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stopService();
        }
    }

    private void startFileLink() throws Exception {
        host = new LinkRimHost();
        // the display link listens, as it does once the main screen has been opened
        host.app.getSharedPreferences("com.teltario.linkrim", 0).edit().putBoolean("auto_start_listening", true).commit();
        service = host.startService();
        host.app.sendBroadcast(new Intent("com.teltario.linkrim.action.CONNECT_WIRELESS_DISPLAY").putExtra("trusted", true));
        assertTrue(LinkRimHost.await(() -> service.fileChannel != null));
    }

    private int shareTargetState() {
        return host.app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(host.app, FileTransferActivity.class));
    }

    private File file(String name, String text) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private FileTransferActivity share(Intent intent) {
        return Robolectric.buildActivity(FileTransferActivity.class, intent).setup().get();
    }

    private String message(FileTransferActivity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    private void clickOk(FileTransferActivity activity) {
        activity.findViewById(R.id.button2).performClick();
        assertTrue(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertFileReceived(Pc pc, File file) throws Exception {
        assertEquals(file.getName(), pc.readUntil(48).text());
        Pc.Frame chunk = pc.read();
        assertEquals(49, chunk.type);
        assertArrayEquals(Files.readAllBytes(file.toPath()), chunk.data);
        Pc.Frame end = pc.read();
        assertEquals(50, end.type);
        assertEquals(0, end.data.length);
    }

    @Test
    public void sharedFileIsSentToThePc() throws Exception {
        startFileLink();
        assertTrue(shareTargetState() != PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        File photo = file("photo.jpg", "a photo");
        try (Pc pc = new Pc(FileChannel.TCP_PORT, false)) {
            assertTrue(LinkRimHost.await(() -> shareTargetState() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED));

            FileTransferActivity activity = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo)));
            assertEquals("Send photo.jpg to the PC?", message(activity));
            clickOk(activity);

            assertFileReceived(pc, photo);
        }
        host.stopService();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, shareTargetState());
    }

    @Test
    public void emptyOrUnknownShareIsRefused() throws Exception {
        Intent[] shares = {
                new Intent(Intent.ACTION_SEND).setType("text/plain"),
                new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_STREAM, Uri.parse("http://example.com/a.txt")),
                new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/99")),
                new Intent().setType("text/plain"),
        };
        for (Intent intent : shares) {
            FileTransferActivity activity = share(intent);
            assertEquals("This file can't be sent.", message(activity));
            activity.findViewById(R.id.button2).performClick();
            assertTrue(activity.isFinishing());
            assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
        }
    }

    @Test
    public void severalSharedFilesAreSentToThePc() throws Exception {
        startFileLink();
        File first = file("one.txt", "first file");
        File second = file("two.txt", "second file");
        try (Pc pc = new Pc(FileChannel.TCP_PORT, false)) {
            assertTrue(LinkRimHost.await(() -> shareTargetState() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED));
            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(Uri.fromFile(first));
            uris.add(Uri.fromFile(second));

            FileTransferActivity activity = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
            assertEquals("Send 2 files to the PC?", message(activity));
            clickOk(activity);

            assertFileReceived(pc, first);
            assertFileReceived(pc, second);
        }
    }

    @Test
    public void filesFromThePcAreSavedAndScanned() throws Exception {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        startFileLink();
        File saved = new File(FileChannel.PC_LINK_DIR, "notes.txt");
        saved.delete();
        try (Pc pc = new Pc(FileChannel.TCP_PORT, false)) {
            pc.send(48, "notes.txt");
            pc.send(49, "from ");
            pc.send(49, "the PC");
            pc.send(50, new byte[0]);
            assertTrue(LinkRimHost.await(() -> media.scanned.contains("scan_file " + saved.getPath())));
        }
        assertEquals("from the PC", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    @Test
    public void fileServerAcceptsTheNextPcAfterOneCloses() throws Exception {
        startFileLink();
        try (Pc pc = new Pc(FileChannel.TCP_PORT, false)) {
            assertTrue(LinkRimHost.await(() -> service.fileChannel.mOutput != null));
        }
        assertTrue(LinkRimHost.await(() -> service.fileChannel.mOutput == null));
        File photo = file("next.jpg", "for the next PC");
        try (Pc pc = new Pc(FileChannel.TCP_PORT, false)) {
            assertTrue(LinkRimHost.await(() -> service.fileChannel.mOutput != null));
            clickOk(share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo))));
            assertFileReceived(pc, photo);
        }
    }
}
