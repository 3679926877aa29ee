/*
 * Stand-in for the operator's program server and EPG services (not the app), JDK only, data from
 * epg.txt: the channel list and programme guide (/GetChannels, /GetEpgs), the VOD portal page
 * (/cellphone_app/index.html), the channel streams and VOD files (/media/...), and the EPG
 * services under /epg/ (film classes, index pages, column lists, search, film and series detail,
 * favourites, likes, play records, token, forward, vod code, entitlement, client IP, play URL,
 * poster images). Favourites, likes, play records and tokens are kept in memory per instance.
 * Replies have the shapes that the app's guide, remote and time-shift screens parse.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.Http.Obj;

public class EpgServices {
    /** Films per page of a column list (filmList ctype 3). */
    private static final int COLUMN_PAGE_SIZE = 6;
    /** Results per page of a search (the app counts pages as (count + 9) / 10). */
    private static final int SEARCH_PAGE_SIZE = 10;
    /** 3DES key of the IC card encoding (ThreeDesUtil, CONTRACTS.md). */
    private static final String DES_KEY = "YOUR_3DES_KEY_0000000000";

    public static class Channel {
        public String id;
        public String number;
        public String name;
        public String summary;
        /** Daily guide: {start "HHmm", programme name}, in order. */
        public final List<String[]> shows = new ArrayList<String[]>();
    }

    private static class FilmClass {
        String id;
        String icoId;
        String name;
    }

    private static class Column {
        String id;
        String classId;
        String name;
    }

    public static class Film {
        public String mid;
        public String columnId;
        /** "0" film or drama, "1" series of episodes. */
        public String stype;
        public String mtype;
        public String name;
        public List<String> tags = new ArrayList<String>();
        public String director;
        public String actor;
        public String watchFocus;
        public String introduction;
        /** Files of the mid (one per part); empty for a series. */
        public List<String> fids = new ArrayList<String>();
        /** Episodes of a series, in order. */
        final List<Episode> episodes = new ArrayList<Episode>();
    }

    private static class Episode {
        String mid;
        String seriesMid;
        String showTime;
        String fid;
    }

    public static class Favourite {
        public String mid;
        public String title;
        public String imgUrl;
        public long createTime;
    }

    /** Play record of one programme (film, drama or series), written by resume ctype 2 with playtime. */
    public static class PlayRecord {
        /** The mid last played (an episode's own mid for a series). */
        public String mid;
        public String fid;
        public String sid;
        public String totalSid;
        public String title;
        public String imgUrl;
        public long playTime;
        public long createTime;
        /** Saved position in seconds by "mid|sid". */
        public final Map<String, Long> positions = new HashMap<String, Long>();
    }

    // Catalogue, from epg.txt.
    public final Map<String, Channel> channels = new LinkedHashMap<String, Channel>();
    private final Map<String, FilmClass> classes = new LinkedHashMap<String, FilmClass>();
    private final Map<String, Column> columns = new LinkedHashMap<String, Column>();
    /** Programmes by mid (films, dramas, series), in catalogue order. */
    public final Map<String, Film> films = new LinkedHashMap<String, Film>();
    /** Series episodes by their own mid. */
    private final Map<String, Episode> episodes = new LinkedHashMap<String, Episode>();
    /** Entitled programme mids by IC card. */
    private final Map<String, Set<String>> entitlements = new LinkedHashMap<String, Set<String>>();

    // In-memory state, by hid (IC card). Maps keep insertion order = age (newest last).
    private final Map<String, String> cardByToken = new HashMap<String, String>();
    private final Map<String, LinkedHashMap<String, Favourite>> favourites =
            new HashMap<String, LinkedHashMap<String, Favourite>>();
    private final Map<String, Set<String>> likes = new HashMap<String, Set<String>>();
    private final Map<String, LinkedHashMap<String, PlayRecord>> records =
            new HashMap<String, LinkedHashMap<String, PlayRecord>>();

    /** Loads epg.txt and creates the contexts of the program server, the EPG services and the media. */
    public static EpgServices register(HttpServer server) throws IOException {
        final EpgServices epg = new EpgServices();
        epg.load(Http.records("epg.txt"));
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                epg.serve(ex);
            }
        };
        server.createContext("/GetChannels", handler);
        server.createContext("/GetEpgs", handler);
        server.createContext("/cellphone_app/", handler);
        server.createContext("/epg/", handler);
        server.createContext("/media/", handler);
        return epg;
    }

    // ---- test-facing state ----

    /** Favourites of a hid, newest first. */
    public synchronized List<Favourite> favourites(String hid) {
        List<Favourite> list = new ArrayList<Favourite>();
        if (favourites.containsKey(hid)) {
            list.addAll(favourites.get(hid).values());
        }
        Collections.reverse(list);
        return list;
    }

    /** Mids a hid has liked. */
    public synchronized Set<String> likes(String hid) {
        Set<String> set = new LinkedHashSet<String>();
        if (likes.containsKey(hid)) {
            set.addAll(likes.get(hid));
        }
        return set;
    }

    /** Play records of a hid, newest first. */
    public synchronized List<PlayRecord> playRecords(String hid) {
        List<PlayRecord> list = new ArrayList<PlayRecord>();
        if (records.containsKey(hid)) {
            list.addAll(records.get(hid).values());
        }
        Collections.reverse(list);
        return list;
    }

    /** Whether a card may play a mid (an episode counts as its series). */
    private boolean isEntitled(String card, String mid) {
        Set<String> mids = entitlements.get(card);
        return mids != null && mids.contains(programmeOf(mid));
    }

    // ---- data ----

    private void load(List<String[]> records) {
        for (String[] f : records) {
            if (f[0].equals("channel")) {
                Channel c = new Channel();
                c.id = f[1];
                c.number = f[2];
                c.name = f[3];
                c.summary = f[4];
                channels.put(c.id, c);
            } else if (f[0].equals("show")) {
                channels.get(f[1]).shows.add(new String[]{f[2], f[3]});
            } else if (f[0].equals("class")) {
                FilmClass c = new FilmClass();
                c.id = f[1];
                c.icoId = f[2];
                c.name = f[3];
                classes.put(c.id, c);
            } else if (f[0].equals("column")) {
                Column c = new Column();
                c.id = f[1];
                c.classId = f[2];
                c.name = f[3];
                columns.put(c.id, c);
            } else if (f[0].equals("film")) {
                Film film = new Film();
                film.mid = f[1];
                film.columnId = f[2];
                film.stype = f[3];
                film.mtype = f[4];
                film.name = f[5];
                film.tags = list(f[6]);
                film.director = f[7];
                film.actor = f[8];
                film.watchFocus = f[9];
                film.introduction = f[10];
                film.fids = list(f[11]);
                films.put(film.mid, film);
            } else if (f[0].equals("episode")) {
                Episode e = new Episode();
                e.mid = f[1];
                e.seriesMid = f[2];
                e.showTime = f[3];
                e.fid = f[4];
                episodes.put(e.mid, e);
                films.get(e.seriesMid).episodes.add(e);
            } else if (f[0].equals("card")) {
                entitlements.put(f[1], new LinkedHashSet<String>(list(f[2])));
            }
        }
    }

    private static List<String> list(String commaSeparated) {
        List<String> items = new ArrayList<String>();
        for (String s : commaSeparated.split(",")) {
            if (!s.trim().isEmpty()) {
                items.add(s.trim());
            }
        }
        return items;
    }

    /** The programme a mid belongs to: its series for an episode, else the mid itself. */
    private String programmeOf(String mid) {
        Episode e = episodes.get(mid);
        return e != null ? e.seriesMid : mid;
    }

    // ---- routing ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Http.query(ex);
        if (path.equals("/GetChannels")) {
            Http.json(ex, channelList(q, base(ex)));
        } else if (path.equals("/GetEpgs")) {
            Http.json(ex, guide(q));
        } else if (path.equals("/cellphone_app/index.html")) {
            Http.reply(ex, 200, "text/html; charset=utf-8", portal(localBase(ex)).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/media/")) {
            media(ex, path, q);
        } else if (path.startsWith("/epg/img/")) {
            image(ex, path);
        } else {
            Http.json(ex, epgService(path, q, ex));
        }
    }

    /** The address the request was made to (the program server's, through the proxy). */
    private static String base(HttpExchange ex) {
        if (ex.getRequestURI().getScheme() != null) {
            return ex.getRequestURI().getScheme() + "://" + ex.getRequestURI().getRawAuthority();
        }
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    /** This server's own address, for the VOD files a set-top box fetches directly. */
    private static String localBase(HttpExchange ex) {
        return "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":" + ex.getLocalAddress().getPort();
    }

    /** The EPG services by path. Also the target of /epg/forward. */
    private String epgService(String path, Map<String, String> q, HttpExchange ex) {
        String base = base(ex);
        if (path.equals("/epg/filmClass")) {
            return q.containsKey("classId") ? columnsOf(q.get("classId")) : filmClasses();
        } else if (path.equals("/epg/index")) {
            return index(q.get("icoID"), base);
        } else if (path.equals("/epg/filmList")) {
            return columnPage(q.get("column"), Integer.parseInt(q.get("page")), base);
        } else if (path.equals("/epg/search")) {
            return search(q.get("keyword"), Integer.parseInt(q.get("pg")), base);
        } else if (path.equals("/epg/filmDetail")) {
            return filmDetail(q.get("mid"), base);
        } else if (path.equals("/epg/seriesDetail")) {
            return seriesDetail(q.get("mid"), base);
        } else if (path.equals("/epg/favorite")) {
            return favorite(q);
        } else if (path.equals("/epg/clickGood")) {
            return clickGood(q);
        } else if (path.equals("/epg/resume")) {
            return resume(q);
        } else if (path.equals("/epg/token")) {
            return token(q.get("card"));
        } else if (path.equals("/epg/forward")) {
            return forward(q.get("url"), ex);
        } else if (path.equals("/epg/vodCode")) {
            return vodCode(q.get("fid"));
        } else if (path.equals("/epg/userService")) {
            return userService(q);
        } else if (path.equals("/epg/clientIP")) {
            return new Obj().put("clientIP", ex.getRemoteAddress().getAddress().getHostAddress()).toString();
        } else if (path.equals("/epg/playUrl")) {
            return playUrl(q.get("innerid"), localBase(ex));
        }
        throw new IllegalArgumentException("no such service: " + path);
    }

    // ---- program server ----

    /** {"channels":[{channelId,channelNumber,channelName,channelUrl,timeShiftUrl}]}; one channel with channelId=. */
    private String channelList(Map<String, String> q, String base) {
        List<String> items = new ArrayList<String>();
        for (Channel c : channels.values()) {
            if (q.containsKey("channelId") && !q.get("channelId").equals(c.id)) {
                continue;
            }
            items.add(new Obj()
                    .put("channelId", c.id)
                    .put("channelNumber", c.number)
                    .put("channelName", c.name)
                    .put("channelUrl", base + "/media/live/" + c.id + ".ts")
                    // has a query, so the player appends "&timeshift=<seconds back>"
                    .put("timeShiftUrl", base + "/media/timeshift/" + c.id + ".ts?format=ts")
                    .toString());
        }
        return new Obj().raw("channels", Http.array(items)).toString();
    }

    /**
     * Every channel's guide for each date from startDate to endDate (yyyyMMdd):
     * [{channelId,channelName,channelNumber,summary,programs:{"yyyyMMdd":[{programName,
     * startDateTime,endDateTime}]}}], times yyyyMMddHHmmss; a channel without shows has no dates.
     */
    private String guide(Map<String, String> q) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        Date start = parseDay(day, q.get("startDate"));
        Date end = parseDay(day, q.get("endDate"));
        List<String> dates = new ArrayList<String>();
        Calendar cal = Calendar.getInstance();
        cal.setTime(start);
        do {
            dates.add(day.format(cal.getTime()));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        } while (!cal.getTime().after(end));

        List<String> items = new ArrayList<String>();
        for (Channel c : channels.values()) {
            Obj programs = new Obj();
            for (String date : dates) {
                if (c.shows.isEmpty()) {
                    break; // a channel without a guide lists no dates
                }
                List<String> shows = new ArrayList<String>();
                for (int i = 0; i < c.shows.size(); i++) {
                    String from = date + c.shows.get(i)[0] + "00";
                    String to = i + 1 < c.shows.size() ? date + c.shows.get(i + 1)[0] + "00" : nextDay(day, date) + "000000";
                    shows.add(new Obj()
                            .put("programName", c.shows.get(i)[1])
                            .put("startDateTime", from)
                            .put("endDateTime", to)
                            .toString());
                }
                programs.raw(date, Http.array(shows));
            }
            items.add(new Obj()
                    .put("channelId", c.id)
                    .put("channelName", c.name)
                    .put("channelNumber", c.number)
                    .put("summary", c.summary)
                    .raw("programs", programs.toString())
                    .toString());
        }
        return Http.array(items);
    }

    private static Date parseDay(SimpleDateFormat day, String text) {
        try {
            return day.parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String nextDay(SimpleDateFormat day, String date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(parseDay(day, date));
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return day.format(cal.getTime());
    }

    /** The VOD portal: one entry per playable file; a tap hands its URL to PhoneWeb.showVideo. */
    private String portal(String localBase) {
        StringBuilder list = new StringBuilder();
        for (Film film : films.values()) {
            List<String[]> files = new ArrayList<String[]>();
            for (int i = 0; i < film.fids.size(); i++) {
                files.add(new String[]{film.mid, film.fids.get(i),
                        film.fids.size() > 1 ? film.name + " 第" + (i + 1) + "集" : film.name});
            }
            for (Episode e : film.episodes) {
                files.add(new String[]{e.mid, e.fid, film.name + " " + e.showTime});
            }
            for (String[] file : files) {
                list.append("<li><button data-url=\"").append(Http.xml(vodUrl(localBase, file[0], file[1])))
                        .append("\" onclick=\"play(this.getAttribute('data-url'))\">")
                        .append(Http.xml(file[2])).append("</button></li>\n");
            }
        }
        return "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>点播</title>\n</head>\n<body>\n"
                + "<h3>点播 <span id=\"card\"></span></h3>\n<ul>\n" + list + "</ul>\n"
                + "<script>\n"
                + "function play(url) {\n"
                + "    if (window.PhoneWeb) {\n"
                + "        PhoneWeb.showVideo(url);\n"
                + "    }\n"
                + "}\n"
                + "if (window.PhoneWeb) {\n"
                + "    document.getElementById('card').textContent = '卡号 ' + PhoneWeb.getICNum();\n"
                + "}\n"
                + "</script>\n</body>\n</html>\n";
    }

    private static String vodUrl(String localBase, String mid, String fid) {
        return localBase + "/media/vod/" + mid + ".mp4?fid=" + fid;
    }

    // ---- media ----

    /**
     * /media/live/<id>.ts, /media/timeshift/<id>.ts?...&timeshift=<seconds back>, /media/vod/<mid>.mp4?fid=.
     * Only the URLs handed out above are asked for, and each names a known channel or file.
     */
    private void media(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String[] parts = path.split("/");
        String kind = parts[2];
        String id = parts[3].substring(0, parts[3].lastIndexOf('.'));
        if (kind.equals("vod")) {
            Http.reply(ex, 200, "video/mp4", mp4(id + "/" + q.get("fid")));
        } else {
            Http.reply(ex, 200, "video/mp2t", transportStream(id + "@" + (kind.equals("live") ? "0" : q.get("timeshift"))));
        }
    }

    /** MPEG transport stream packets (188 bytes, sync 0x47) carrying the label as private data. */
    private static byte[] transportStream(String label) {
        byte[] text = label.getBytes(StandardCharsets.UTF_8);
        byte[] ts = new byte[188 * 32];
        for (int p = 0; p < 32; p++) {
            int o = p * 188;
            ts[o] = 0x47;
            ts[o + 1] = 0x1F; // PID 0x1FFF: null packets
            ts[o + 2] = (byte) 0xFF;
            ts[o + 3] = (byte) (0x10 | (p & 0x0F));
            for (int i = 4; i < 188; i++) {
                ts[o + i] = i - 4 < text.length ? text[i - 4] : (byte) 0xFF;
            }
        }
        return ts;
    }

    /** An MP4 file: an ftyp box and an mdat box holding the label. */
    private static byte[] mp4(String label) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] ftyp = "ftypisom\u0000\u0000\u0002\u0000isommp41".getBytes(StandardCharsets.ISO_8859_1);
        writeInt(out, 4 + ftyp.length);
        out.write(ftyp, 0, ftyp.length);
        byte[] data = new byte[4096];
        byte[] text = label.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length; i++) {
            data[i] = text[i % text.length];
        }
        writeInt(out, 8 + data.length);
        out.write('m');
        out.write('d');
        out.write('a');
        out.write('t');
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    // ---- posters ----

    /** /epg/img/<mid>.png (poster, 90x120) and /epg/img/<mid>_wide.png (banner, 160x90). */
    private void image(HttpExchange ex, String path) throws IOException {
        String name = path.substring("/epg/img/".length());
        boolean wide = name.endsWith("_wide.png");
        String mid = name.substring(0, name.length() - (wide ? 9 : 4));
        int rgb = 0x404040 + (mid.hashCode() & 0x7F7F7F);
        Http.reply(ex, 200, "image/png", wide ? png(160, 90, rgb) : png(90, 120, rgb));
    }

    private static String poster(String base, String mid) {
        return base + "/epg/img/" + mid + ".png";
    }

    private static String banner(String base, String mid) {
        return base + "/epg/img/" + mid + "_wide.png";
    }

    /** A PNG (8-bit RGB) of one colour with a darker 2-pixel frame. */
    private static byte[] png(int w, int h, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(pixels);
        int dark = (rgb >> 1) & 0x7F7F7F;
        for (int y = 0; y < h; y++) {
            z.write(0);
            for (int x = 0; x < w; x++) {
                int c = x < 2 || y < 2 || x >= w - 2 || y >= h - 2 ? dark : rgb;
                z.write(c >> 16);
                z.write(c >> 8);
                z.write(c);
            }
        }
        z.close();
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, w);
        writeInt(header, h);
        header.write(8);
        header.write(2);
        header.write(0);
        header.write(0);
        header.write(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    // ---- browse and search ----

    /** filmListUrl: {"filmClass":[{filmClassName,filmClassID,icoID}]}. */
    private String filmClasses() {
        List<String> items = new ArrayList<String>();
        for (FilmClass c : classes.values()) {
            items.add(new Obj().put("filmClassName", c.name).put("filmClassID", c.id).put("icoID", c.icoId).toString());
        }
        return new Obj().raw("filmClass", Http.array(items)).toString();
    }

    /** pagedFilmListUrl + classId: the class's columns in the same shape (filmClassID = column id). */
    private String columnsOf(String classId) {
        List<String> items = new ArrayList<String>();
        for (Column c : columns.values()) {
            if (c.classId.equals(classId)) {
                items.add(new Obj().put("filmClassName", c.name).put("filmClassID", c.id)
                        .put("icoID", classes.get(c.classId).icoId).toString());
            }
        }
        return new Obj().raw("filmClass", Http.array(items)).toString();
    }

    private List<Film> filmsOfClass(String classId) {
        List<Film> list = new ArrayList<Film>();
        for (Film film : films.values()) {
            Column column = columns.get(film.columnId);
            if (column != null && column.classId.equals(classId)) {
                list.add(film);
            }
        }
        return list;
    }

    /**
     * indexUrl + icoID: {"content":[banner, hot, grid]}: the class's first 3 programmes as the
     * banner, the others as the hot list the app tops the banner up from, all of them as the grid.
     */
    private String index(String icoId, String base) {
        List<Film> all = new ArrayList<Film>();
        for (FilmClass c : classes.values()) {
            if (c.icoId.equals(icoId)) {
                all = filmsOfClass(c.id);
            }
        }
        List<String> bannerFilms = new ArrayList<String>();
        List<String> hotFilms = new ArrayList<String>();
        List<String> gridFilms = new ArrayList<String>();
        for (int i = 0; i < all.size(); i++) {
            Film film = all.get(i);
            if (i < 3) {
                bannerFilms.add(new Obj().put("imgUrlOriginal", banner(base, film.mid)).put("watchFocus", film.watchFocus)
                        .put("mid", film.mid).put("stype", film.stype).put("mtype", film.mtype).toString());
            } else {
                hotFilms.add(new Obj().put("imgUrlOriginal", banner(base, film.mid)).put("filmName", film.name)
                        .put("mid", film.mid).put("stype", film.stype).put("mtype", film.mtype).toString());
            }
            gridFilms.add(new Obj().put("imgUrl", poster(base, film.mid)).put("filmName", film.name)
                    .put("mtype", film.mtype).put("mid", film.mid).put("stype", film.stype).toString());
        }
        List<String> content = new ArrayList<String>();
        content.add(new Obj().raw("film", Http.array(bannerFilms)).toString());
        content.add(new Obj().raw("film", Http.array(hotFilms)).toString());
        content.add(new Obj().raw("film", Http.array(gridFilms)).toString());
        return new Obj().raw("content", Http.array(content)).toString();
    }

    /** filmListCtype3Url &column&page: {"film":[{mtype,imgUrl,filmName,mid,stype}],"pageCount":n}. */
    private String columnPage(String columnId, int page, String base) {
        List<Film> all = new ArrayList<Film>();
        for (Film film : films.values()) {
            if (film.columnId.equals(columnId)) {
                all.add(film);
            }
        }
        List<String> items = new ArrayList<String>();
        for (Film film : Http.page(all, page, COLUMN_PAGE_SIZE)) {
            items.add(new Obj().put("mtype", film.mtype).put("imgUrl", poster(base, film.mid))
                    .put("filmName", film.name).put("mid", film.mid).put("stype", film.stype).toString());
        }
        return new Obj().raw("film", Http.array(items))
                .put("pageCount", Http.pages(all.size(), COLUMN_PAGE_SIZE)).toString();
    }

    /** searchUrl &pg&keyword: programmes whose name contains the keyword, {"count":n,"data":[...]} ({"count":0} if none). */
    private String search(String keyword, int page, String base) {
        String key = keyword.trim();
        List<Film> hits = new ArrayList<Film>();
        for (Film film : films.values()) {
            if (film.name.contains(key)) {
                hits.add(film);
            }
        }
        List<String> items = new ArrayList<String>();
        for (Film film : Http.page(hits, page, SEARCH_PAGE_SIZE)) {
            items.add(new Obj().put("mid", film.mid).put("cnname", film.name)
                    .put("smallposterurl", poster(base, film.mid)).put("genre", Http.join(film.tags, "/"))
                    .put("director", film.director).put("actor", film.actor).put("stype", film.stype).toString());
        }
        if (hits.isEmpty()) {
            // no match: no data list at all, which the app reads as "nothing found"
            return new Obj().put("count", 0).toString();
        }
        return new Obj().put("count", hits.size()).raw("data", Http.array(items)).toString();
    }

    // ---- detail ----

    /**
     * filmDetailUrl + mid: {"film":{...},"contentSet":{"contentCount","content"}}, content one
     * object when there is one file, else an array; downUrl "fid=<fid>&mid=<mid>" (the app takes
     * the fid from index 4 to the '&'). An episode mid answers as a film of its one file. A mid not
     * in the catalogue gets no "film" (the app shows "off the shelf").
     */
    private String filmDetail(String mid, String base) {
        Film film = films.get(mid);
        Episode episode = episodes.get(mid);
        if (film == null && episode == null) {
            return new Obj().put("result", 1).put("error", "film " + mid + " not found").toString();
        }
        Film shown = film != null ? film : films.get(episode.seriesMid);
        List<String> fids = film != null ? film.fids : Collections.singletonList(episode.fid);
        String name = film != null ? film.name : shown.name + " " + episode.showTime;
        String filmJson = new Obj()
                .put("mid", mid)
                .put("stype", film != null ? film.stype : "0")
                .put("mtype", shown.mtype)
                .put("filmName", name)
                .put("relatedTag", Http.join(shown.tags, "|"))
                .put("director", shown.director)
                .put("actor", shown.actor)
                .put("imgUrl", poster(base, mid))
                .put("introduction", shown.introduction)
                .toString();
        List<String> contents = new ArrayList<String>();
        for (String fid : fids) {
            contents.add(new Obj().put("downUrl", "fid=" + fid + "&mid=" + mid).toString());
        }
        String content = contents.size() == 1 ? contents.get(0) : Http.array(contents);
        String contentSet = new Obj().put("contentCount", String.valueOf(contents.size())).raw("content", content).toString();
        return new Obj().raw("film", filmJson).raw("contentSet", contentSet).toString();
    }

    /**
     * seriesDetailUrl + mid: {"parentFilm":{filmName,watchFocus,director,actor,introduction,
     * mshowtime},"smallImgUrl","filmCount","film":[{mtype,mid,mshowtime}]}; mshowtime of the
     * parent = its latest episode's. (The catalogue has no series of a single episode, which would
     * be answered with one object instead of the array.)
     */
    private String seriesDetail(String mid, String base) {
        Film series = films.get(mid);
        List<Episode> list = series.episodes;
        String parent = new Obj()
                .put("filmName", series.name)
                .put("watchFocus", series.watchFocus)
                .put("director", series.director)
                .put("actor", series.actor)
                .put("introduction", series.introduction)
                .put("mshowtime", list.get(list.size() - 1).showTime)
                .toString();
        List<String> items = new ArrayList<String>();
        for (Episode e : list) {
            items.add(new Obj().put("mtype", series.mtype).put("mid", e.mid).put("mshowtime", e.showTime).toString());
        }
        return new Obj().raw("parentFilm", parent).put("smallImgUrl", poster(base, mid))
                .put("filmCount", String.valueOf(list.size())).raw("film", Http.array(items)).toString();
    }

    // ---- favourites, likes, play records ----

    /** ctype 0 query, 1 add, 2 list (page, pagesize), 3 remove one (mid) or all (no mid). */
    private synchronized String favorite(Map<String, String> q) {
        String hid = q.get("hid");
        LinkedHashMap<String, Favourite> mine = favourites.get(hid);
        if (mine == null) {
            mine = new LinkedHashMap<String, Favourite>();
            favourites.put(hid, mine);
        }
        String ctype = q.get("ctype");
        String mid = q.get("mid");
        if ("0".equals(ctype)) {
            return new Obj().put("error", mine.containsKey(mid) ? "1" : "0").toString();
        } else if ("1".equals(ctype)) {
            Favourite f = new Favourite();
            f.mid = mid;
            f.title = q.get("title");
            f.imgUrl = q.get("imgurl");
            f.createTime = System.currentTimeMillis();
            mine.remove(mid);
            mine.put(mid, f);
            return new Obj().put("result", 0).put("error", "add success").toString();
        } else if ("2".equals(ctype)) {
            List<String> items = new ArrayList<String>();
            for (Favourite f : favourites(hid)) {
                items.add(new Obj().put("imgurl", f.imgUrl).put("title", f.title).put("mid", f.mid)
                        .put("createtime", Http.dateTime(f.createTime)).toString());
            }
            return listPage(items, q);
        }
        // ctype 3
        if (mid == null) {
            mine.clear();
        } else {
            mine.remove(mid);
        }
        return new Obj().put("result", 0).put("error", "delete  success").toString();
    }

    /** {"total","pagetotal","contentlist":{"content":[...]}} of the page asked (page 1-based, pagesize). */
    private static String listPage(List<String> items, Map<String, String> q) {
        int page = Integer.parseInt(q.get("page"));
        int size = Integer.parseInt(q.get("pagesize"));
        return new Obj().put("total", items.size()).put("pagetotal", Http.pages(items.size(), size))
                .raw("contentlist", new Obj().raw("content", Http.array(Http.page(items, page, size))).toString()).toString();
    }

    /** ctype 0 query {"clickGood":{"isclick"}}, 1 like, 2 cancel. */
    private synchronized String clickGood(Map<String, String> q) {
        String hid = q.get("hid");
        Set<String> mine = likes.get(hid);
        if (mine == null) {
            mine = new LinkedHashSet<String>();
            likes.put(hid, mine);
        }
        String ctype = q.get("ctype");
        String mid = q.get("mid");
        if ("0".equals(ctype)) {
            return new Obj().raw("clickGood", new Obj().put("isclick", mine.contains(mid) ? "1" : "0").toString()).toString();
        } else if ("1".equals(ctype)) {
            mine.add(mid);
        } else {
            // ctype 2
            mine.remove(mid);
        }
        return new Obj().put("result", 0).toString();
    }

    /**
     * ctype 2: without playtime {"error": saved seconds of mid and sid (0 if none)}; with playtime
     * saves the position and makes this the programme's record. ctype 3: records paged. ctype 4:
     * delete the record of mid, or all without mid. ctype 5: {"contentlist":{"sid","playtime"}}
     * of the programme the mid belongs to ({"contentlist":{}} if none).
     */
    private synchronized String resume(Map<String, String> q) {
        String hid = q.get("hid");
        LinkedHashMap<String, PlayRecord> mine = records.get(hid);
        if (mine == null) {
            mine = new LinkedHashMap<String, PlayRecord>();
            records.put(hid, mine);
        }
        String ctype = q.get("ctype");
        String mid = q.get("mid");
        if ("2".equals(ctype)) {
            String programme = programmeOf(mid);
            PlayRecord record = mine.get(programme);
            String key = mid + "|" + q.get("sid");
            if (!q.containsKey("playtime")) {
                Long saved = record == null ? null : record.positions.get(key);
                return new Obj().put("error", saved == null ? 0 : saved.longValue()).toString();
            }
            if (record == null) {
                record = new PlayRecord();
            }
            record.mid = mid;
            record.fid = q.get("fid");
            record.sid = q.get("sid");
            record.totalSid = q.get("totalsid");
            record.title = q.get("title");
            record.imgUrl = q.get("detailurl");
            record.playTime = Long.parseLong(q.get("playtime"));
            record.createTime = System.currentTimeMillis();
            record.positions.put(key, record.playTime);
            mine.remove(programme);
            mine.put(programme, record);
            return new Obj().put("result", 0).put("error", "save success").toString();
        } else if ("3".equals(ctype)) {
            List<String> items = new ArrayList<String>();
            for (PlayRecord r : playRecords(hid)) {
                items.add(new Obj().put("imgurl", r.imgUrl).put("title", r.title).put("mid", r.mid)
                        .put("fid", r.fid).put("sid", Long.parseLong(r.sid)).put("totalsid", Long.parseLong(r.totalSid))
                        .put("playtime", r.playTime).put("createtime", Http.dateTime(r.createTime)).toString());
            }
            return listPage(items, q);
        } else if ("4".equals(ctype)) {
            if (mid == null) {
                mine.clear();
            } else {
                mine.remove(programmeOf(mid));
            }
            return new Obj().put("result", 0).put("error", "delete  success").toString();
        }
        // ctype 5
        PlayRecord record = mine.get(programmeOf(mid));
        Obj last = new Obj();
        if (record != null) {
            last.put("sid", record.sid).put("playtime", record.playTime);
        }
        return new Obj().raw("contentlist", last.toString()).toString();
    }

    // ---- play chain ----

    /** tokenUrl + card (3DES of the IC card, URL-encoded): {"data":{"token"}}. */
    private synchronized String token(String encodedCard) {
        String card = decodeCard(encodedCard);
        String token = UUID.randomUUID().toString().replace("-", "");
        cardByToken.put(token, card);
        return new Obj().raw("data", new Obj().put("token", token).toString()).toString();
    }

    /**
     * forwardUrl: the url parameter (decoded once, by the query parse) is an EPG service address
     * with its query; it is answered here as if requested directly.
     */
    private String forward(String target, HttpExchange ex) {
        String rest = target.replaceFirst("^[a-zA-Z]+://[^/]*", "");
        int mark = rest.indexOf('?');
        String path = mark < 0 ? rest : rest.substring(0, mark);
        return epgService(path, Http.parse(mark < 0 ? "" : rest.substring(mark + 1)), ex);
    }

    /** The mid a file belongs to (a part of a film or drama, or an episode's file). */
    private String midOf(String fid) {
        for (Film film : films.values()) {
            if (film.fids.contains(fid)) {
                return film.mid;
            }
        }
        for (Episode e : episodes.values()) {
            if (e.fid.equals(fid)) {
                return e.mid;
            }
        }
        throw new IllegalArgumentException("no file " + fid);
    }

    /** vodCodeUrl &mid&fid: {"otherinnerid"} of that file, "VOD" + fid. */
    private static String vodCode(String fid) {
        return new Obj().put("otherinnerid", "VOD" + fid).toString();
    }

    /**
     * userServiceUrl + innerid &mid&fid&token&cardId: {"authCode":1} when the token is valid, the
     * card in cardId is the token's card, and that card is entitled to the programme of the file;
     * otherwise {"authCode":0}.
     */
    private synchronized String userService(Map<String, String> q) {
        String card = decodeCard(q.get("cardId"));
        boolean ok = card.equals(cardByToken.get(q.get("token")))
                && isEntitled(card, midOf(q.get("innerid").substring(3)));
        return new Obj().put("authCode", ok ? 1 : 0).toString();
    }

    /** playUrl + innerid &clientIP&token: {"playUrl"} of the file on this server. */
    private String playUrl(String innerId, String localBase) {
        String fid = innerId.substring(3);
        return new Obj().put("playUrl", vodUrl(localBase, midOf(fid), fid)).toString();
    }

    /**
     * The IC card in a 3DES/Base64 text that may still be URL-encoded several times (the app
     * encodes cardId three times, the forward once more).
     */
    private static String decodeCard(String text) {
        String s = text;
        while (s.contains("%")) {
            s = Http.decode(s);
        }
        try {
            SecretKeySpec key = new SecretKeySpec(DES_KEY.getBytes(StandardCharsets.US_ASCII), "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(s)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
