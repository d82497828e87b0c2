package nl.lanviria.feestskate;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Value holder for one status: title, description, light name ("groen", "oranje" or "rood") and
 * the feed's ETag. Converts to and from JSON bytes.
 */
public class FeestSkate {
    // all the data needed for one instance of feestSkate.
    // Use this class to make it easy handleing multithreading..
    private String title = "not updated yet";
    private String description = "not updated yet";
    private String trafficlight = "oranje"; // start with oranje
    /**
     * Starts as "unset" so the first check almost always sees a different ETag and downloads the
     * feed.
     */
    private String etag = "unset";
    private boolean ready = false;
    private Thread mythread;
    private final String feestxmlURL = System.getProperty("feestskate.feed", "https://www.feestskate.nl/category/gaat-t-door-of-niet/feed/");

    // The easy constructor

    public FeestSkate() {
    }

    // An initialized one, use this to get a copy either from another activity
    // or
    // thread.
    public FeestSkate(String title, String description, int stoplicht) {
        // 0 becomes "groen", 2 "rood", 1 "oranje". Any other number keeps the default "oranje",
        // and etag stays "unset".
        super();
        this.title = title;
        this.description = description;
        if (stoplicht == 0) {
            this.trafficlight = "groen";
        } else {
            if (stoplicht == 2) {
                this.trafficlight = "rood";
            } if (stoplicht == 1) {
                this.trafficlight = "oranje";
            }

        }

    }

    /**
     * Rebuilds an object from getClassintoBytes output, using the platform default charset on both
     * sides. Null input keeps every default. Keys are read in the order description, trafficlight,
     * title, etag. On bad JSON or a missing key, fields read before the failure keep their new
     * values and the rest keep their defaults.
     */
    public FeestSkate(byte[] bytes) {
        try {
            // first convert the byte to a jsonstring
            if (bytes != null) {
                JSONObject getjson = new JSONObject(new String(bytes));
                description = getjson.getString("description");
                trafficlight = getjson.getString("trafficlight");
                title = getjson.getString("title");
                etag = getjson.getString("etag");
            } else {
                System.out
                        .println("Cannot import the jsonobject since you sent NULL");
            }

        } catch (JSONException e) {

            System.out.println("Cannot import the jsonobject:"
                    + new String(bytes) + " with error: " + e.getMessage());
        }
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the stoplicht
     */
    public String getTrafficlight() {
        return trafficlight;
    }

    /**
     * @return the etag
     */
    public String getEtag() {
        return etag;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param trafficlight the stoplicht to set
     */
    public void setTrafficlight(String trafficlight) {
        this.trafficlight = trafficlight;
    }

    /**
     * @param etag the etag to set
     */
    public void setEtag(String etag) {
        this.etag = etag;
    }


    /**
     * Only on a Friday is the feed polled. Locale.ENGLISH makes the day abbreviation "Fri"
     * whatever the device language. Other days get a fixed oranje message.
     */
    public void checkFridayStatus() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.ENGLISH);
        String day = sdf.format(date);
        // TODO: make thread to check automatic every 5 minutes

        if (day.equals("Fri")) {
            // Until a first feed has been read, the title says so; after that it keeps the answer.
            if ("unset".equals(etag)) {
                title = "checking";
            }

            Urlcheck urlcheck = new Urlcheck(this);
            // Urlcheck holds this same object, so the setters below copy its own fields back onto
            // it. Changes land when the thread writes feest's fields directly, on its own
            // schedule.
            // One polling thread at a time; it ends once the light is groen or rood.
            if (mythread == null || !mythread.isAlive()) {
                mythread = new Thread(urlcheck);
                mythread.start();
            }
            FeestSkate feestSkate = urlcheck.getValue();
            setTrafficlight(feestSkate.getTrafficlight());
            setDescription(feestSkate.getDescription());
            setTitle(feestSkate.getTitle());
            setEtag(feestSkate.getEtag());

        } else {
            title = "vrijdag weten we het zeker";
            description = "Behalve vrijdag wordt er geen update geplaatst\n"
                    + "Kijk vrijdag nog eens ;-)\n";

            System.out.println(sdf.format(date));
            trafficlight = "oranje";

        }
    }

    /**
     * Serialises the four fields to JSON bytes in the default charset. On JSONException it returns
     * a one-byte array, which the byte constructor cannot parse.
     */
    public synchronized byte[] getClassintoBytes() {
        try {
            JSONObject feestskate = new JSONObject();
            feestskate.put("description", getDescription());
            feestskate.put("title", getTitle());
            feestskate.put("trafficlight", getTrafficlight());
            feestskate.put("etag", getEtag());
            return feestskate.toString().getBytes();
        } catch (JSONException e) {
            System.out.println("Cannot export this jsonobject with error: "
                    + e.getMessage());
            return new byte[1];
        }
    }


    private class Urlcheck implements Runnable {
        private volatile FeestSkate feest;

        public Urlcheck(FeestSkate feestSkate) {
            this.feest = feestSkate;
        }

        public void run() {
            // TODO: Make checking for the URL a static thing. The FeestServiceClass should call it.
            while (feest.getTrafficlight() != "rood") {
                if (feest.getTrafficlight() == "groen") {
                    // not pretty but does the trick for now
                    break;
                } else {
                    checkUrl();
                    try {
                        // One minute between feed checks.
                        Thread.sleep(60000);
                    } catch (InterruptedException e) {
                        System.err
                                .println("Interupted while trying to get the F.E.E.S.T skate data");
                    }

                }
            }
        }

        public FeestSkate getValue() {

            return feest;

        }

        /**
         * Makes two requests. The first reads only the ETag header. The full feed is downloaded
         * only when that request succeeded and the ETag differs from the stored one.
         */
        private void checkUrl() {
            NodeList nodes;
            URL feedUrl = null;
            boolean server_offline = false;
            String etag_old = this.feest.etag;
            String etag_new = "";

            try {
                // Load the URL in stream in a safe way, so no Exception can
                // block this thread
                feedUrl = new URL(feestxmlURL);

                URLConnection url_connection = feedUrl.openConnection();
                // Now read de metadata info
                etag_new = url_connection.getHeaderField("Etag");

            } catch (MalformedURLException e) {
                System.out
                        .println("Something wrong with handling URL, unexpected response");
                server_offline = true;
                e.printStackTrace();
            } catch (UnknownHostException e) {
                System.out
                        .println("DNS error, do we have internet?");
                server_offline = true;
            } catch (IOException e) {
                System.out.println("Something wrong with opening url");
                server_offline = true;
                e.printStackTrace();
            }
            System.out.println("etag:" + etag_new + server_offline);
            // We even need to compare it server has not been offline, otherwise
            // we end up
            // resetting everything, also the etag string
            // Without an ETag from the server the feed is read every time.
            if ((etag_new != null && etag_new.equals(etag_old)) || (server_offline)) {
                return;
            }

            System.out.println("etag_old:"+etag_old);

            // TODO: every 30 min test only for header
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                // Never resolve external entities from the downloaded feed
                db.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                // Create an xml parser in a safe way, so no Exception can block
                // this thread
                InputStream feed = feedUrl.openStream();
                Document doc;
                try {
                    doc = db.parse(feed);
                } finally {
                    feed.close();
                }
                nodes = doc.getElementsByTagName("title");
                // here we get the status, let's convert that to string first
                Element line = (Element) nodes.item(1);
                String status = line.getTextContent();

                nodes = doc.getElementsByTagName("description");
                line = (Element) nodes.item(1);
                synchronized (feest) {
                    feest.description = line.getTextContent();
                    feest.etag = etag_new;
                    // "Twijfel" is tested before "Ja". Any other text counts as rood.
                    if (status.contains("Twijfel")) {
                        feest.trafficlight = "oranje";
                        feest.title = "Check het later nog eens";
                    } else if (status.contains("Ja")) {
                        feest.title = "Het gaat door!!!";
                        feest.trafficlight = "groen";
                    } else {
                        feest.trafficlight = "rood";
                        feest.title = "Helaas, volgende week beter";
                    }
                }

            } catch (SAXException e) {
                System.out.println("Something wrong with handling XML");
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                System.out.println("Something wrong with parsing the XML");
                e.printStackTrace();
            } catch (IOException e) {
                System.out.println("Something wrong with opening url");
                e.printStackTrace();
            } catch (Exception e) {
                System.out.println("Something wrong");
                e.printStackTrace();
            }
        }
    }
}
