package com.teltaza.posdeviceapp.hardware.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import com.teltaza.posdeviceapp.Page;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
    }

    private static JSONObject usbDestination(String vendorId) throws Exception {
        return new JSONObject().put("type", "usb").put("vendorId", vendorId);
    }

    private static String errorCode(JSONObject reply) throws Exception {
        return reply.getBoolean("ok") ? null : reply.getJSONObject("error").getString("code");
    }

    /** Imprimante réseau locale sur le port 9100 : garde les octets de chaque connexion. */
    private static ServerSocket networkPrinter(List<String> tickets) throws Exception {
        ServerSocket server = new ServerSocket(9100, 10, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    tickets.add(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                } catch (Exception ignored) {
                }
            }
        }).start();
        return server;
    }

    @Test
    public void ticketsAreAssembledAndSentToNetworkDevicePathAndUsbPrinters() throws Exception {
        Page page = new Page(Page.launch());
        List<String> tickets = new CopyOnWriteArrayList<>();
        try (ServerSocket printer = networkPrinter(tickets)) {
            JSONObject network = new JSONObject().put("type", "network").put("host", "127.0.0.1");
            JSONObject reply = page.request("printer.print", new JSONObject()
                    .put("primary", new JSONObject().put("destination", network).put("logo", b64("L"))
                            .put("ticketInfo", b64("I")).put("data", b64("D")).put("qrCode", b64("Q")))
                    .put("secondary", new JSONObject().put("data", b64("2")))
                    .put("footerLogo", b64("F")));
            assertTrue(reply.getBoolean("ok"));
            for (int i = 0; i < 500 && tickets.size() < 2; i++) {
                Thread.sleep(10);
            }
        }
        assertEquals("L\u001b2\u001bd\u0002IDQF", tickets.get(0));
        assertEquals("2F", tickets.get(1));

        File node = new File(app.getCacheDir(), "lp0");
        page.request("printer.print", new JSONObject().put("primary", new JSONObject()
                .put("destination", new JSONObject().put("type", "device_path").put("path", node.getPath()))
                .put("data", b64("ticket"))));
        assertEquals("ticket", new String(Files.readAllBytes(node.toPath()), StandardCharsets.ISO_8859_1));

        shadowOf(usb).addOrUpdateUsbDevice(Page.usbPrinter(1155, true), true);
        assertTrue(page.request("printer.testPrint", new JSONObject().put("destination", usbDestination("1155")))
                .getBoolean("ok"));
    }

    @Test
    public void badRequestsAndFailingPrintersGetTheirErrorCodes() throws Exception {
        Page page = new Page(Page.launch());
        JSONObject missingNode = new JSONObject().put("type", "device_path").put("path", "/nonexistent/lp0");
        assertEquals("invalid_payload", errorCode(page.request("printer.print", new JSONObject())));
        assertEquals("invalid_payload", errorCode(page.request("printer.print",
                new JSONObject().put("primary", new JSONObject().put("data", b64("D"))))));
        assertEquals("invalid_payload", errorCode(page.request("printer.print",
                new JSONObject().put("primary", new JSONObject().put("destination", missingNode)))));
        assertEquals("invalid_payload", errorCode(page.request("printer.testPrint",
                new JSONObject().put("destination", usbDestination("0x0483")))));
        assertEquals("invalid_payload", errorCode(page.request("printer.testPrint",
                new JSONObject().put("destination", new JSONObject().put("type", "bluetooth")))));
        assertEquals("printer_io_error", errorCode(page.request("printer.testPrint",
                new JSONObject().put("destination", missingNode))));
        assertEquals("printer_not_found", errorCode(page.request("printer.testPrint",
                new JSONObject().put("destination", usbDestination("1155")))));

        shadowOf(usb).addOrUpdateUsbDevice(Page.usbPrinter(8137, false), true);
        JSONObject noInterface = page.request("printer.testPrint",
                new JSONObject().put("destination", usbDestination("8137")));
        assertEquals("printer_io_error", errorCode(noInterface));
        assertTrue(noInterface.getJSONObject("error").getString("message").startsWith(UsbTicketPrinter.NO_INTERFACE));
    }

    /** Imprimante USB dont l'octet d'état signale le manque de papier (bit 0x20). */
    @Implements(UsbDeviceConnection.class)
    public static class PaperOutConnection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index,
                                      byte[] buffer, int length, int timeout) {
            buffer[0] = 0x38;
            return 1;
        }
    }

    @Test
    @Config(shadows = PaperOutConnection.class)
    public void usbPrinterWithoutPaperRefusesToPrint() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(Page.usbPrinter(1155, true), true);
        JSONObject reply = new Page(Page.launch()).request("printer.testPrint",
                new JSONObject().put("destination", usbDestination("1155")));
        assertEquals("printer_paper_out", errorCode(reply));
    }

    /** Imprimante USB qui n'accepte que 16 octets par transfert. */
    @Implements(UsbDeviceConnection.class)
    public static class ShortTransferConnection extends ShadowUsbDeviceConnection {
        static final ByteArrayOutputStream received = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            int accepted = Math.min(length, 16);
            received.write(buffer, offset, accepted);
            return accepted;
        }
    }

    @Test
    @Config(shadows = ShortTransferConnection.class)
    public void usbTicketLongerThanOneTransferIsSentWhole() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(Page.usbPrinter(1155, true), true);
        String data = "0123456789".repeat(10);
        assertTrue(new Page(Page.launch()).request("printer.print", new JSONObject().put("primary",
                new JSONObject().put("destination", usbDestination("1155")).put("data", b64(data))))
                .getBoolean("ok"));
        assertTrue(ShortTransferConnection.received.toString(StandardCharsets.ISO_8859_1).contains(data));
    }

    @Test
    public void escInitIsPrefixedOnlyForNxpVendorPrinters() {
        byte[] block = {0x41, 0x0A};
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x41, 0x0A}, UsbTicketPrinter.withInit(0x1FC9, block));
        assertSame(block, UsbTicketPrinter.withInit(1155, block));
    }

    @Test
    public void statusReportsEachStateWithoutPrinting() throws Exception {
        Page page = new Page(Page.launch());
        File node = new File(app.getCacheDir(), "lp1");
        assertTrue(node.createNewFile());
        shadowOf(usb).addOrUpdateUsbDevice(Page.usbPrinter(1155, true), false);
        shadowOf(usb).addOrUpdateUsbDevice(Page.usbPrinter(8137, false), false);
        try (ServerSocket printer = networkPrinter(new CopyOnWriteArrayList<>())) {
            assertEquals("OK", state(page, new JSONObject().put("type", "network").put("host", "127.0.0.1")));
        }
        assertEquals("UNREACHABLE", state(page, new JSONObject().put("type", "network").put("host", "127.0.0.2")));
        assertEquals("INVALID", state(page, new JSONObject().put("type", "network")));
        assertEquals("OK", state(page, new JSONObject().put("type", "device_path").put("path", node.getPath())));
        assertEquals("ABSENT", state(page, new JSONObject().put("type", "device_path").put("path", node.getPath() + "x")));
        assertEquals("NO_PERMISSION", state(page, usbDestination("1155")));
        assertEquals("NO_INTERFACE", state(page, usbDestination("8137")));
        assertEquals("ABSENT", state(page, usbDestination("1208")));
        assertEquals("INVALID", state(page, usbDestination("epson")));
        assertEquals("INVALID", state(page, null));
        assertEquals("NO_INTERFACE", PrinterStatusProbe.usbState(0, true));
        assertEquals("OK", PrinterStatusProbe.usbState(1, true));
    }

    private static String state(Page page, JSONObject destination) throws Exception {
        JSONObject payload = destination == null ? new JSONObject() : new JSONObject().put("destination", destination);
        return page.request("printer.status", payload).getJSONObject("result").getString("state");
    }
}
