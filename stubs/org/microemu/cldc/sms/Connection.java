/*
 * Arriving datagrams are queued in the inbox under its own lock. receive() rechecks that queue
 * each second, so closing the socket ends its wait.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the SMS network, found by MicroEmulator under this name for "sms://" addresses.
 * "sms://:PORT" listens on UDP 127.0.0.1:PORT, one datagram being one message: the listener hears
 * of each arrival and receive() returns it. A datagram that is valid UTF-8 is a text message, any
 * other a binary (8-bit data) message holding its bytes. "sms://NUMBER:PORT" sends the text as one
 * datagram to 127.0.0.1:PORT; an address with no port cannot be delivered.
 */
public class Connection implements MessageConnection, ClosedConnection, Runnable {
	private static final String CHARSET = "UTF-8";
	private String address;
	private DatagramSocket socket;
	private final Vector inbox = new Vector();
	private MessageListener listener;

	public javax.microedition.io.Connection open(String name) throws IOException {
		address = name;
		if (name.startsWith("sms://:")) {
			socket = new DatagramSocket(port(name), InetAddress.getLoopbackAddress());
			Thread receiver = new Thread(this);
			receiver.setDaemon(true);
			receiver.start();
		}
		return this;
	}

	private static int port(String address) throws IOException {
		int colon = address.lastIndexOf(':');
		if (colon < "sms://".length()) {
			throw new IOException("No port in " + address);
		}
		try {
			return Integer.parseInt(address.substring(colon + 1));
		} catch (NumberFormatException e) {
			throw new IOException("Bad port in " + address);
		}
	}

	public void run() {
		byte[] buffer = new byte[1024];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException closed) {
				return;
			}
			String from = "sms://" + packet.getAddress().getHostAddress() + ":" + packet.getPort();
			Sms message;
			try {
				// a new decoder reports malformed input instead of replacing it
				Text text = new Text(from);
				text.text = Charset.forName(CHARSET).newDecoder().decode(ByteBuffer.wrap(buffer, 0, packet.getLength())).toString();
				message = text;
			} catch (CharacterCodingException notText) {
				Binary binary = new Binary(from);
				binary.data = Arrays.copyOf(buffer, packet.getLength());
				message = binary;
			}
			synchronized (inbox) {
				inbox.addElement(message);
				inbox.notifyAll();
			}
			MessageListener current = listener;
			if (current != null) {
				current.notifyIncomingMessage(this);
			}
		}
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String to) {
		// This stub accepts only the text type, unlike the Wireless Messaging API, which also
		// makes binary messages.
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("Only text messages: " + type);
		}
		return new Text(to);
	}

	public int numberOfSegments(Message message) {
		// Fixed at one, whereas the real method counts the segments a payload needs.
		return 1;
	}

	public Message receive() throws IOException {
		synchronized (inbox) {
			while (inbox.isEmpty()) {
				if (socket == null || socket.isClosed()) {
					throw new IOException("Not listening");
				}
				try {
					inbox.wait(1000);
				} catch (InterruptedException e) {
					throw new java.io.InterruptedIOException();
				}
			}
			Message first = (Message) inbox.elementAt(0);
			inbox.removeElementAt(0);
			return first;
		}
	}

	public void send(Message message) throws IOException {
		// A binary message fails on this cast, whereas the real API sends binary payloads too.
		byte[] data = ((TextMessage) message).getPayloadText().getBytes(CHARSET);
		DatagramSocket sender = new DatagramSocket();
		try {
			sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port(message.getAddress())));
		} finally {
			sender.close();
		}
	}

	public void setMessageListener(MessageListener l) {
		listener = l;
	}

	public void close() {
		if (socket != null) {
			socket.close();
		}
	}

	private abstract static class Sms implements Message {
		private String to;
		private final Date timestamp = new Date();

		Sms(String to) {
			this.to = to;
		}

		public String getAddress() {
			return to;
		}

		public void setAddress(String to) {
			this.to = to;
		}

		public Date getTimestamp() {
			return timestamp;
		}
	}

	private static final class Text extends Sms implements TextMessage {
		private String text;

		Text(String to) {
			super(to);
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	private static final class Binary extends Sms implements BinaryMessage {
		private byte[] data;

		Binary(String from) {
			super(from);
		}

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}
	}
}
