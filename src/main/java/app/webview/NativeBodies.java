/*
 * Holds process-wide request state shared across threads and the page script that sends request
 * bodies to the native side. pendingRequests maps Long ids to PendingRequest objects.
 * completeRequest takes an entry out of that map, fails it if nobody has released it yet, and ends
 * its body stream.
 */
package app.webview;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

public abstract class NativeBodies {
    /**
     * Shared counter that starts at 0.
     */
    public static final AtomicLong nextId = new AtomicLong();

    /**
     * Keys are Long ids and values PendingRequest objects, as the cast in completeRequest shows.
     */
    public static final ConcurrentHashMap pendingRequests = new ConcurrentHashMap();

    public static final ConcurrentHashMap responses = new ConcurrentHashMap();

    // Page script: hands bodies of non-GET fetch/XHR requests to app hosts over to the native bridge
    // and tags the request with the body id in the X-MyGo-Body header
    public static final String bodyHookScript;

    static {
        // The script runs only once per page, guarded by window.__mygoBodies, and only when
        // window.mygoAndroid exists. put converts the body to a string in 0x8000-byte slices
        // before btoa, which keeps each fromCharCode.apply call to a bounded argument count. The
        // id is the time in base 36 plus random digits. fetch is re-issued with the body removed.
        // XHR is intercepted only when async, and its Content-Type is kept.
        bodyHookScript = "\n(() => {\n  if (!window.mygoAndroid || window.__mygoBodies) return;\n  window.__mygoBodies = true;\n  const app = (u) => { try { const x = new URL(u, location.href); return x.protocol === 'https:' && x.hostname.endsWith('.localhost'); } catch (e) { return false; } };\n  const put = (buf) => {\n    const b = new Uint8Array(buf);\n    let s = '';\n    for (let i = 0; i < b.length; i += 0x8000) s += String.fromCharCode.apply(null, b.subarray(i, i + 0x8000));\n    const id = Date.now().toString(36) + Math.random().toString(36).slice(2);\n    window.mygoAndroid.putBody(id, btoa(s));\n    return id;\n  };\n  const fetch0 = window.fetch;\n  window.fetch = async function (input, init) {\n    const req = new Request(input, init);\n    if (!app(req.url) || req.method === 'GET' || req.method === 'HEAD' || req.body === null) return fetch0.call(this, input, init);\n    const headers = new Headers(req.headers);\n    headers.set('X-MyGo-Body', put(await req.arrayBuffer()));\n    return fetch0.call(this, req.url, { method: req.method, headers, credentials: req.credentials, cache: req.cache,\n      redirect: req.redirect, referrer: req.referrer, signal: req.signal, mode: req.mode });\n  };\n  const open0 = XMLHttpRequest.prototype.open, send0 = XMLHttpRequest.prototype.send;\n  XMLHttpRequest.prototype.open = function (method, url, async) {\n    this.__mygo = { method: String(method).toUpperCase(), url: String(url), async: async !== false };\n    return open0.apply(this, arguments);\n  };\n  XMLHttpRequest.prototype.send = function (body) {\n    const m = this.__mygo;\n    if (!m || !m.async || body == null || m.method === 'GET' || m.method === 'HEAD' || !app(m.url)) return send0.call(this, body);\n    const r = new Response(body), type = r.headers.get('content-type');\n    r.arrayBuffer().then((buf) => {\n      if (type) try { this.setRequestHeader('Content-Type', type); } catch (e) {}\n      this.setRequestHeader('X-MyGo-Body', put(buf));\n      send0.call(this);\n    });\n  };\n})();\n";
    }

    // Fails a request that is still waiting with status 500 and ends its body stream
    public static void completeRequest(long j) throws InterruptedException {
        // Removing first means a second call with the same id finds nothing and does nothing.
        PendingRequest pendingRequest = (PendingRequest) pendingRequests.remove(Long.valueOf(j));
        if (pendingRequest != null) {
            CountDownLatch countDownLatch = pendingRequest.ready;
            // A latch already at zero keeps its status; otherwise status is written before
            // countDown, so a waiter released by it reads 500.
            if (countDownLatch.getCount() > 0) {
                pendingRequest.status = 500;
                countDownLatch.countDown();
            }
            // The empty chunk is the end marker, so a reader blocked in fillBuffer wakes up and
            // gets -1.
            pendingRequest.stream.chunks.put(new byte[0]);
        }
    }
}
