/*
 * Sends message chunks as UDP datagrams to port 16100 on the loopback address and receives the
 * game's replies on 16101, the port in the configured reply number. Checks that chunks are joined
 * up to '~', that bytes which are not UTF-8 are shown in hex, and that each message gets a reply
 * and a report. Also checks that a reply number without a port reports a failure.
 */
import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class SmsTest {
	private static void send(String chunk) throws Exception {
		send(chunk.getBytes("UTF-8"));
	}

	private static void send(byte[] data) throws Exception {
		DatagramSocket socket = new DatagramSocket();
		socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), 16100));
		socket.close();
	}

	private static String status(DirtyBiker game) {
		// The form's first item holds the status text; an empty form reads as "".
		return game.statusForm.size() == 0 ? "" : ((StringItem) game.statusForm.get(0)).getText();
	}

	@Test
	public void chunksAreJoinedShownAndAnsweredWithUpdated() throws Exception {
		// Bound before the game starts, with a 10 s timeout so that a missing reply fails the test
		// instead of hanging it.
		DatagramSocket reply = new DatagramSocket(16101, InetAddress.getLoopbackAddress());
		reply.setSoTimeout(10000);
		DirtyBiker game = Emulator.start();
		assertEquals("5550100:16101", game.replyNumber);
		// not UTF-8: a binary message, shown in hex
		send(new byte[] {(byte) 0xff, 0, 0x10});
		Thread.sleep(1500);
		send("Hello ");
		Thread.sleep(1500);
		// No status yet: the message is shown only once the chunk ending in '~' arrives.
		assertEquals("", status(game));
		send("rider~");
		Emulator.waitFor("the whole message", () -> status(game).equals("Final Message Recd: ff 00 10 Hello rider~"));
		DatagramPacket packet = new DatagramPacket(new byte[64], 64);
		reply.receive(packet);
		assertEquals("UPDATED", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
		Emulator.waitFor("the report", () -> status(game).equals("Message Sent"));

		// the next message starts afresh; an empty chunk adds nothing
		send(new byte[0]);
		Thread.sleep(1500);
		send("again~");
		Emulator.waitFor("the second message", () -> status(game).equals("Final Message Recd: again~"));
		reply.receive(packet);
		assertEquals("UPDATED", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
		Emulator.waitFor("the second report", () -> status(game).equals("Message Sent"));

		// two messages at once: the one arriving while the first is handled is read too
		send("one~");
		send("two~");
		Emulator.waitFor("the later message", () -> status(game).equals("Final Message Recd: two~"));
		for (int i = 0; i < 2; i++) {
			reply.receive(packet);
			assertEquals("UPDATED", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
		}
		Emulator.waitFor("its report", () -> status(game).equals("Message Sent"));

		// Without the port, the reply cannot be sent, and the status reports the failure.
		game.replyNumber = "5550100";
		send("failed~");
		Emulator.waitFor("the failure", () -> status(game).startsWith("message sending failure."));
		reply.close();
	}
}
