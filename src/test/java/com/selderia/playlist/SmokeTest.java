package com.selderia.playlist;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() throws Exception {
        assertEquals("Playlist", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", ex -> { byte[] b = "hi".getBytes(); ex.sendResponseHeaders(200, b.length); ex.getResponseBody().write(b); ex.close(); });
        s.start();
        BasicHttpParams p = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(p, 3000);
        DefaultHttpClient c = new DefaultHttpClient(p);
        String r = EntityUtils.toString(c.execute(new HttpGet("http://127.0.0.1:" + s.getAddress().getPort() + "/x")).getEntity());
        assertEquals("hi", r);
        s.stop(0);
    }
}
