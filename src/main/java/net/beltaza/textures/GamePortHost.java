package net.beltaza.textures;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.papermc.paper.network.ChannelInitializeListenerHolder;
import net.kyori.adventure.key.Key;

/**
 * Serves the pack through the game port itself: a connection that opens with an HTTP request is
 * answered and closed, every other connection goes on to the game untouched.
 */
final class GamePortHost {

    /** The pack as it is served - path and bytes of the same build, published together. */
    private record Content(String path, byte[] zip) {
    }

    /** The methods a request can start with; anything else is a game client. */
    private static final List<byte[]> METHODS = List.of("GET ", "HEAD ", "POST ", "PUT ", "DELETE ", "OPTIONS ",
            "PATCH ", "TRACE ", "CONNECT ").stream().map(m -> m.getBytes(StandardCharsets.US_ASCII)).toList();

    /** A request head longer than this is no pack download - the connection is closed. */
    private static final int MAX_HEAD = 8192;

    private static final String HANDLER = "sktextures_http";

    private final Logger log;

    /** Whether this instance added the listener, so stop() only touches Paper classes when they exist. */
    private boolean hooked;

    /** Written by the build thread and read by the network threads. */
    private volatile Content content;

    GamePortHost(Logger log) {
        this.log = log;
    }

    /** @return whether new connections are hooked afterwards - false on servers without Paper's hook. Starting twice is fine. */
    boolean start() {
        try {
            // Checked by name first: on Spigot the class is simply not there.
            Class.forName("io.papermc.paper.network.ChannelInitializeListenerHolder");
            Key key = Key.key("sktextures", "pack");
            if (!ChannelInitializeListenerHolder.hasListener(key)) {
                ChannelInitializeListenerHolder.addListener(key, channel -> channel.pipeline().addFirst(HANDLER, new Sniffer()));
            }
            hooked = true;
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /** Publishes a new build under {@code /pack/<sha1>.zip}. */
    void publish(byte[] zip, String sha1) {
        content = new Content("/pack/" + sha1 + ".zip", zip);
    }

    /** The path currently offered; null before the first publish. */
    String path() {
        Content current = content;
        return current == null ? null : current.path();
    }

    /** New connections are no longer hooked; those already hooked may finish. */
    void stop() {
        if (!hooked) {
            return;
        }
        ChannelInitializeListenerHolder.removeListener(Key.key("sktextures", "pack"));
        hooked = false;
    }

    /** What the first bytes of a connection turned out to be. */
    private enum State { UNDECIDED, HTTP, DONE }

    /**
     * Sits first in the pipeline of one connection. A game client's bytes are handed on untouched
     * when it removes itself - ByteToMessageDecoder passes what it buffered on removal.
     */
    private final class Sniffer extends ByteToMessageDecoder {

        private State state = State.UNDECIDED;

        @Override
        protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
            if (state == State.UNDECIDED) {
                Boolean http = startsWithMethod(in);
                if (http == null) {
                    return; // Too few bytes to tell yet.
                }
                if (!http) {
                    ctx.pipeline().remove(this);
                    return;
                }
                state = State.HTTP;
            }
            if (state == State.DONE) {
                in.skipBytes(in.readableBytes());
                return;
            }
            int end = headEnd(in);
            if (end < 0) {
                if (in.readableBytes() >= MAX_HEAD) {
                    state = State.DONE;
                    in.skipBytes(in.readableBytes());
                    ctx.close();
                }
                return;
            }
            String head = in.toString(in.readerIndex(), end - in.readerIndex(), StandardCharsets.ISO_8859_1);
            in.skipBytes(in.readableBytes());
            state = State.DONE;
            answer(ctx, head.substring(0, head.indexOf("\r\n")));
        }

        /** True for a request, false for anything else, null while the bytes so far could still be either. */
        private Boolean startsWithMethod(ByteBuf in) {
            int readable = in.readableBytes();
            boolean undecided = false;
            for (byte[] method : METHODS) {
                int length = Math.min(readable, method.length);
                boolean same = true;
                for (int i = 0; i < length && same; i++) {
                    same = in.getByte(in.readerIndex() + i) == method[i];
                }
                if (same && length == method.length) {
                    return true;
                }
                undecided |= same;
            }
            return undecided ? null : false;
        }

        /** The index just past the blank line ending the head, or -1 when it has not arrived within the limit. */
        private int headEnd(ByteBuf in) {
            int start = in.readerIndex();
            int limit = start + Math.min(in.readableBytes(), MAX_HEAD);
            for (int i = start; i + 3 < limit; i++) {
                if (in.getByte(i) == '\r' && in.getByte(i + 1) == '\n' && in.getByte(i + 2) == '\r' && in.getByte(i + 3) == '\n') {
                    return i + 4;
                }
            }
            return -1;
        }

        /** Answers the request line as PackServer would, then closes the connection. */
        private void answer(ChannelHandlerContext ctx, String requestLine) {
            // Read once, so the path check and the bytes served come from the same build.
            Content current = content;
            String[] parts = requestLine.split(" ");
            if (parts.length != 3) {
                respond(ctx, "400 Bad Request", "", 0, null);
                return;
            }
            boolean head = parts[0].equals("HEAD");
            if (!head && !parts[0].equals("GET")) {
                respond(ctx, "405 Method Not Allowed", "Allow: GET, HEAD\r\n", 0, null);
                return;
            }
            URI uri;
            try {
                uri = new URI(parts[1]);
            } catch (URISyntaxException e) {
                respond(ctx, "400 Bad Request", "", 0, null);
                return;
            }
            // Only the exact raw path of the current build matches; any query string gets a 404.
            if (current == null || !current.path().equals(uri.getRawPath()) || uri.getRawQuery() != null) {
                respond(ctx, "404 Not Found", "", 0, null);
                return;
            }
            // The download may outlast the game's read timeout, which would cut it off.
            for (var entry : ctx.pipeline()) {
                if (entry.getValue() instanceof ReadTimeoutHandler) {
                    ctx.pipeline().remove(entry.getValue());
                }
            }
            // The bytes at a given path never change, so clients and proxies may cache them indefinitely.
            respond(ctx, "200 OK", "Content-Type: application/zip\r\n"
                    + "Cache-Control: public, max-age=31536000, immutable\r\n",
                    current.zip().length, head ? null : current.zip());
        }

        /**
         * Writes from the head of the pipeline, past the game's encoders, straight to the socket,
         * then closes. A HEAD request gets the length without the body.
         */
        private void respond(ChannelHandlerContext ctx, String status, String headers, int length, byte[] body) {
            String text = "HTTP/1.1 " + status + "\r\n" + headers
                    + "Content-Length: " + length + "\r\n"
                    + "Connection: close\r\n\r\n";
            ctx.write(Unpooled.copiedBuffer(text, StandardCharsets.ISO_8859_1));
            ByteBuf rest = body == null ? Unpooled.EMPTY_BUFFER : Unpooled.wrappedBuffer(body);
            ctx.writeAndFlush(rest).addListener((ChannelFutureListener) future -> {
                if (!future.isSuccess()) {
                    log.fine("Pack download aborted: " + future.cause().getMessage());
                }
                future.channel().close();
            });
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            if (state == State.UNDECIDED) {
                super.exceptionCaught(ctx, cause); // Still possibly a game client: the game handles it.
                return;
            }
            // The connection broke off during the exchange.
            log.fine("Pack download aborted: " + cause.getMessage());
            ctx.close();
        }
    }
}
