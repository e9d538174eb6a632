/*
 * Runs ShowPDF's download and e-mail actions against real local servers. An HTTP server reached
 * through the http.proxy properties answers every path with generated workbook bytes, and
 * GreenMail receives the mail through the mail.smtp properties that GMailSender reads. Tests wait
 * by polling while draining the main looper, so both the background work and the UI updates it
 * posts get to run. The downloads counter lets a test prove that no fetch happened.
 */
package com.example.excelapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sends http://files.example/ to a local file host and the mail to GreenMail on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ShowPDFTransferTest {
	private HttpServer fileHost;
	private final AtomicInteger downloads = new AtomicInteger();
	/**
	 * A dynamic port avoids clashes, and with authentication disabled the login that ShowPDF hands
	 * the sender is accepted.
	 */
	private final GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());

	/** Binary content, as a real workbook is, that names its file. */
	private static byte[] workbook(String fileName) {
		byte[] name = fileName.getBytes();
		byte[] data = new byte[5000];
		for (int i = 0; i < data.length; i++) {
			// The file name comes first, then i*7 cut to a byte; for "ar.xlsx" (7 bytes),
			// data[100] is 700, which becomes (byte) -68.
			data[i] = i < name.length ? name[i] : (byte) (i * 7);
		}
		return data;
	}

	@Before
	public void startServers() throws Exception {
		fileHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fileHost.createContext("/", exchange -> {
			downloads.incrementAndGet();
			// Dropping the leading slash maps a request for /ar.xlsx to workbook("ar.xlsx"), so
			// the bytes depend only on the path.
			byte[] body = workbook(exchange.getRequestURI().getPath().substring(1));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		fileHost.start();
		// Plain-HTTP requests, including those to files.example, go through this proxy, and the
		// handler answers them whatever the host.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(fileHost.getAddress().getPort()));
		smtp.start();
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		// GreenMail's test SMTP listens without SSL.
		System.setProperty("mail.smtp.ssl.enable", "false");
	}

	@After
	public void stopServers() {
		smtp.stop();
		fileHost.stop(0);
		// Cleared because system properties live for the whole JVM and would leak into later
		// tests.
		for (String key : new String[] { "http.proxyHost", "http.proxyPort",
				"mail.smtp.host", "mail.smtp.port", "mail.smtp.ssl.enable" }) {
			System.clearProperty(key);
		}
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Ten seconds at most, after which the assertion fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// The sleep gives the background thread time, and idle runs whatever it posted to the
			// main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static File downloaded(String fileName) {
		return new File(Environment.getExternalStorageDirectory(), "Documents/" + fileName);
	}

	private static ShowPDF showPage(String page) {
		return Robolectric.buildActivity(ShowPDF.class,
				new Intent().putExtra("PAGE", page)).setup().get();
	}

	/** Opens the e-mail dialog, types the address and presses its button. */
	private static void mailTo(ShowPDF show, String address) {
		// This menu item opens the e-mail address dialog.
		shadowOf(show).clickMenuItem(R.id.action_showPDF);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txtEmail)).setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestMessage() {
		// A null message becomes "null", so callers can use contains without a null check.
		return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	@Test
	public void downloadSavesWorkbookAndOpensIt() throws Exception {
		ShowPDF show = showPage("ar");
		shadowOf(show).clickMenuItem(R.id.action_download);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());

		// Done once a newer dialog replaces the progress dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != progress);
		assertFalse(progress.isShowing());
		assertArrayEquals(workbook("ar.xlsx"), Files.readAllBytes(downloaded("ar.xlsx").toPath()));
		assertTrue(latestMessage().contains("ar.xlsx"));
		AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();

		// The completion dialog's positive button opens the saved file with an ACTION_VIEW intent.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(show).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", view.getType());
		assertEquals(Uri.fromFile(downloaded("ar.xlsx")), view.getData());
	}

	@Test
	public void emailMailsWorkbookToAddress() throws Exception {
		ShowPDF show = showPage("search");
		mailTo(show, "reader@mail.example.info");
		// The dialog naming the recipient marks the end of the send.
		waitFor(() -> latestMessage().contains("reader@mail.example.info"));
		assertTrue(latestMessage().contains("search.xlsx"));

		assertTrue(smtp.waitForIncomingEmail(10000, 1));
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		smtp.getReceivedMessages()[0].writeTo(raw);
		// Parsed again from raw bytes so the encoded subject and the multipart are decoded just as
		// a mail client would.
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()),
				new ByteArrayInputStream(raw.toByteArray()));
		assertEquals("Excel 專題製作 - search", mail.getSubject());
		assertEquals("sender@mail.example", mail.getFrom()[0].toString());
		assertEquals("reader@mail.example.info", mail.getAllRecipients()[0].toString());
		// Part 0 is the body text, so the workbook is part 1.
		Part attachment = ((Multipart) mail.getContent()).getBodyPart(1);
		assertEquals("search.xlsx", attachment.getFileName());
		assertArrayEquals(workbook("search.xlsx"), attachment.getInputStream().readAllBytes());
	}

	@Test
	public void emailRefusesEmptyAndMalformedAddresses() throws Exception {
		ShowPDF show = showPage("calendar");
		mailTo(show, "");
		// An empty address is turned away with a toast, and no dialog message is shown.
		assertEquals("請輸入電郵", ShadowToast.getTextOfLatestToast());

		mailTo(show, "reader@mail");
		assertEquals("錯誤電郵格式", latestMessage());
		mailTo(show, "reader@exam^ple.com");
		assertEquals("錯誤電郵格式", latestMessage());
		// Gives any background request time to reach the servers before the counts are checked.
		Thread.sleep(200);
		assertEquals(0, downloads.get());
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	public void emailShowsErrorWhenSmtpServerIsUnreachable() throws Exception {
		// Binding and then closing a socket yields a port with nothing listening, so connections
		// to it are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("mail.smtp.port", String.valueOf(closed.getLocalPort()));
		}
		ShowPDF show = showPage("amort");
		mailTo(show, "reader@example.com");
		waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(latestMessage().contains("已發送"));
	}

	@Test
	public void fileHostFailureShowsErrorInsteadOfFileOrMail() throws Exception {
		// With the proxy on a dead port, every workbook fetch fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		ShowPDF show = showPage("ar");
		shadowOf(show).clickMenuItem(R.id.action_download);
		waitFor(() -> "Error".equals(ShadowToast.getTextOfLatestToast()));
		// No completion dialog follows the failure, so the progress dialog is still the latest.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		mailTo(show, "reader@example.com");
		// A second error toast shows that mailing, which also fetches the workbook, failed the
		// same way.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertEquals(0, smtp.getReceivedMessages().length);
	}
}
