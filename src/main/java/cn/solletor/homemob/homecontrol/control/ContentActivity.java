/*
 * Each resume rebuilds ConfigData's shared video and photo lists from ContentTree, and the adapter
 * shows them as one list, videos first. getView asks for any thumbnail missing from the LRU cache.
 * A single background thread decodes it and hands it back to the main thread, which caches it and
 * refreshes the list. A tap rebuilds the item with its URL on the phone's HTTP server and gives it
 * to DMCControl, using the renderer and UPnP service held in HomeApplication.
 */
package cn.solletor.homemob.homecontrol.control;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.ConfigData;
import cn.solletor.homemob.homecontrol.app.LifeControlActivity;
import cn.solletor.homemob.homecontrol.dlna.dmc.DMCControl;
import cn.solletor.homemob.homecontrol.dlna.dmp.ContentItem;
import cn.solletor.homemob.homecontrol.dlna.dms.ContentNode;
import cn.solletor.homemob.homecontrol.dlna.dms.ContentTree;
import cn.solletor.homemob.homecontrol.dlna.dms.MediaServer;
import cn.solletor.homemob.homecontrol.dlna.util.ImageUtil;

import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wireless screen: lists the phone's videos and images served by the MediaServer (the ContentTree),
 * with their thumbnails; tapping one pushes it to the bound box over DLNA.
 */
public class ContentActivity extends LifeControlActivity implements AdapterView.OnItemClickListener {

    /** DMCControl content types. */
    private static final int TYPE_IMAGE = 1;
    private static final int TYPE_VIDEO = 3;

    private ListView contentList;
    private TextView emptyText;
    private ContentAdapter adapter;
    private int thumbnailSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so thumbnails are decoded one at a time in the order rows asked for them.
     */
    private final ExecutorService thumbnailLoader = Executors.newSingleThreadExecutor();
    /**
     * Keys that are queued or loading, so scrolling back over a row does not queue it twice; only
     * touched on the main thread.
     */
    private final Set<String> requestedThumbnails = new HashSet<String>();
    /**
     * Bounded by bytes, not entries: a 96×96 ARGB_8888 bitmap is 36,864 bytes, so about 113 of
     * those fit in the 4,194,304-byte budget before the least recently used is evicted.
     */
    private final LruCache<String, Bitmap> thumbnails = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);
        // Passed to ImageUtil as the thumbnail size when decoding.
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.dlna_content_thumb_size);
        contentList = (ListView) findViewById(R.id.lv_content);
        emptyText = (TextView) findViewById(R.id.tv_content_empty);
        adapter = new ContentAdapter();
        contentList.setAdapter(adapter);
        // The empty text shows whenever the adapter's count is 0.
        contentList.setEmptyView(emptyText);
        contentList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so files added to the tree while the screen was away appear.
        loadContent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a running load and drops queued ones.
        thumbnailLoader.shutdownNow();
    }

    /** Fills ConfigData's lists from the ContentTree (MainActivity may still be adding to it). */
    private void loadContent() {
        // Cleared first so repeated resumes do not duplicate entries.
        ConfigData.listVideos.clear();
        ConfigData.listPhotos.clear();
        for (Item item : ContentTree.getRootNode().getContainer().getItems()) {
            ContentNode node = ContentTree.getNode(item.getId());
            // Items with no node are skipped, since the file comes from the node.
            if (node == null) {
                continue;
            }
            if (item instanceof VideoItem) {
                ConfigData.listVideos.add(new ContentItem(item, node.getFile()));
            } else if (item instanceof ImageItem) {
                ConfigData.listPhotos.add(new ContentItem(item, node.getFile()));
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        push(adapter.getItem(position));
    }

    /** Pushes the item to the bound box: its URL on the phone's media server, with DIDL-Lite metadata. */
    private void push(ContentItem contentItem) {
        // Both come from HomeApplication; without a bound box and service nothing is sent.
        if (HomeApplication.currentDeviceItem == null || HomeApplication.upnpService == null) {
            Toast.makeText(this, R.string.dlna_content_no_box, Toast.LENGTH_SHORT).show();
            return;
        }
        Item item = contentItem.getItem();
        // The item's URL on the media server started last.
        String url = "http://" + MediaServer.getLastStarted().getAddress() + "/" + item.getId();
        Res source = item.getFirstResource();
        // A new resource keeps the original MIME type and size but points at the phone's HTTP URL,
        // which the renderer must fetch.
        Res res = new Res(source.getMimeType(), source.getSize(), url);
        res.setDuration(source.getDuration());
        res.setResolution(source.getResolution());
        Item pushed;
        int type;
        if (item instanceof VideoItem) {
            pushed = new VideoItem(item.getId(), item.getParentID(), item.getTitle(), item.getCreator(), res);
            type = TYPE_VIDEO;
        } else {
            pushed = new ImageItem(item.getId(), item.getParentID(), item.getTitle(), item.getCreator(), res);
            type = TYPE_IMAGE;
        }
        // Carries over the original's properties, such as the thumbnail URL that MediaServer
        // matches in findThumbnailOwner.
        pushed.addProperties(item.getProperties().toArray(new DIDLObject.Property[0]));
        pushed.setDescription(item.getDescription());
        // This DIDL-Lite string becomes the metadata of SetAVTransportURI.
        String metadata = new DIDLParser().generate(new DIDLContent().addItem(pushed));

        // The DMCControl chain runs asynchronously and only logs failures, so the toast that
        // follows reports that the push started, not that the box is playing.
        new DMCControl(this, type, HomeApplication.currentDeviceItem, HomeApplication.upnpService, url, metadata)
                .getProtocolInfos(source.getMimeType().toString());
        Toast.makeText(this, getString(R.string.dlna_content_pushed, item.getTitle()), Toast.LENGTH_SHORT).show();
    }

    /** Loads a row's thumbnail off the UI thread, then shows it. */
    private void requestThumbnail(final ContentItem contentItem) {
        final String key = contentItem.getItem().getId();
        // add returns false when the key is already queued or loading.
        if (!requestedThumbnails.add(key)) {
            return;
        }
        thumbnailLoader.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the loader thread; may return null.
                final Bitmap bitmap = loadThumbnail(contentItem);
                // The cache, the requested set and the adapter are updated on the main thread,
                // where getView reads them.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On a null result the key stays in the requested set, so that row shows
                        // no image and is not asked for again while this activity lives.
                        if (bitmap != null) {
                            thumbnails.put(key, bitmap);
                            // asked again if the cache lets it go
                            requestedThumbnails.remove(key);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    /** A video's saved thumbnail (made from the video if not saved yet), or the image itself scaled down. */
    private Bitmap loadThumbnail(ContentItem contentItem) {
        String path = contentItem.getFile().getPath();
        if (contentItem.getItem() instanceof VideoItem) {
            Bitmap saved = ImageUtil.decodeThumbnail(
                    ImageUtil.getSaveVideoFilePath(path, contentItem.getItem().getId()), thumbnailSize);
            // The saved thumbnail is tried first; only if it cannot be decoded is one made from
            // the video.
            return saved != null ? saved : ImageUtil.getThumbnailForVideo(path);
        }
        return ImageUtil.decodeThumbnail(path, thumbnailSize);
    }

    /** Videos first, then images. */
    private class ContentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With 3 videos and 2 photos the count is 5.
            return ConfigData.listVideos.size() + ConfigData.listPhotos.size();
        }

        @Override
        public ContentItem getItem(int position) {
            int videoCount = ConfigData.listVideos.size();
            // With 3 videos, position 4 maps to listPhotos.get(1).
            return position < videoCount ? ConfigData.listVideos.get(position)
                    : ConfigData.listPhotos.get(position - videoCount);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just positions, so they change when the lists are rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; only a new row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(ContentActivity.this).inflate(R.layout.item_content, parent, false);
            }
            ContentItem contentItem = getItem(position);
            ImageView thumb = (ImageView) convertView.findViewById(R.id.iv_content_thumb);
            TextView title = (TextView) convertView.findViewById(R.id.tv_content_title);
            TextView type = (TextView) convertView.findViewById(R.id.tv_content_type);
            title.setText(contentItem.getItem().getTitle());
            type.setText(contentItem.getItem() instanceof VideoItem
                    ? R.string.dlna_content_video : R.string.dlna_content_image);
            Bitmap bitmap = thumbnails.get(contentItem.getItem().getId());
            // Setting null clears a recycled row's old picture until its own thumbnail arrives.
            thumb.setImageBitmap(bitmap);
            if (bitmap == null) {
                requestThumbnail(contentItem);
            }
            return convertView;
        }
    }
}
