import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Worker thread that polls state about once a second: it sends queued messages, reports the result
 * on statusForm and assembles received chunks.
 */
public final class SmsMessenger implements Runnable, MessageListener {
	private DirtyBiker game;
	private String receivedText = "";
	private String chunk = "";
	// 0 idle, 1 send, 2 sent, -1 send failed, 5 message arrived
	private byte state = 0;
	// messages that have arrived and are not read yet
	private int unread = 0;
	private String phoneNumber = "";// entered by user to send sms.
	private String pendingMessage = "";
	private String[] connections;
	private Message lastMessage;
	private MessageConnection connection;
	private Thread worker;
	private int retries = 0;
	private boolean busy;

	public SmsMessenger(DirtyBiker d) {
		game = d;
		// Wireless messaging API (WMA)
		String receiveConnectionString = "sms://:" + game.smsPort;
		// need to receive sms
		if (connection == null) {
			try {
				// Open a connection for receiving SMS messages on the specified
				// port.
				connection = (MessageConnection) Connector
						.open(receiveConnectionString);
				//notifyIncomingMessage method called
				connection.setMessageListener(this);
			}//end try
			catch (IOException e) {
				e.printStackTrace();
			}//end catch
		}//end if
		// Lists only push connections that have input waiting.
		connections = PushRegistry.listConnections(true);
		for (int i = 0; i < connections.length; i++) {
			System.out.println("connection   " + connections[i]);
		}
		if ((connections== null) || (connections.length== 0)) {
			System.out.println("Waiting for SMS");
		}
		if (worker == null) {
			//worker Thread start
			worker = new Thread(this);
			worker.start();
		}
	}//end Constructor

	/**
	 * Only counts the arrival, so that one arriving while the worker is busy is not lost. The
	 * blocking receive is left to the worker thread so that this callback returns quickly.
	 */
	public final synchronized void notifyIncomingMessage(MessageConnection conn) {
		//Application receive message
		unread++;
	}

	public final void sendSms(String dest, String message) {
		// A request made while not idle is dropped; there is no queue.
		if (state == 0) {
			phoneNumber = dest;
			pendingMessage = message;
			state = 1;// send state
		}
	}

	public final void run() {
		Thread currentThread = Thread.currentThread();
		while (currentThread == worker) {
			if (state == 1) {//send sending through WMA
				if (!busy) {
					busy = true;
					boolean sent = sendPendingSms();
					System.out.println("sent " + sent);
					if (sent) {
						state = 2;
						busy = false;
					} else {
						if (retries < 0) {
							retries++;
							state = 1;
							busy = false;
						} else {
							state = -1;
							retries = 0;
							busy = false;
						}//end else
					}//end else
				}//end if
				waitFor(1000);
			} else if (state == 2) {
				game.statusForm.deleteAll();
				game.statusForm.append("Message Sent");
				System.out.println(
						"Messge sent");
				state = 0;
				retries = 0;
				waitFor(0);
			} else if (state == -1) {//error state raised
				game.statusForm.deleteAll();
				game.statusForm.append("message sending failure. game can not be started or you can start with the default profile.");

				System.out.println(
						"message sending failure. game can not be started or you can start with the default profile.");
				state = 0;
				retries = 0;
				waitFor(0);
			} else if (state == 5) {
				boolean received = receiveMessage();
				if (received) {
					receivedText += chunk;
					// A chunk ending in '~' marks the last part of a message. Earlier chunks are
					// appended to receivedText.
					if (chunk.endsWith("~")) {
						// The whole message has arrived
						game.statusForm.deleteAll();
						game.statusForm.append("Final Message Recd: "
								+ receivedText);

						System.out.println(receivedText);
						receivedText = "";

						// state has to be 0 before sendSms, which accepts a request only when
						// idle.
						state = 0;
						sendSms(game.replyNumber,"UPDATED");

					} else {
						state = 0;
						waitFor(0);
					}
				} else {
					state = 0;
					waitFor(0);
				}
			} else {
				// idle: read a message that has arrived, else poll again after a wait
				synchronized (this) {
					if (unread > 0) {
						unread--;
						state = 5;
					} else {
						waitFor(0);
					}
				}
			}
		}
	}

	private boolean receiveMessage() {
		//SMS reading
		boolean msgReaded = false;
		try {
			// receive blocks until a message is available, so it is called only for one that the
			// listener has counted.
			lastMessage = connection.receive();
			if (lastMessage != null) {
				if (lastMessage instanceof TextMessage) {
					// extract the text message
					chunk = ((TextMessage) lastMessage).getPayloadText();
				} else {
					// Show binary message using hex format
					StringBuffer result = new StringBuffer();
					byte[] payloadBytes = ((BinaryMessage) lastMessage)
							.getPayloadData();
					for (int i = 0; i < payloadBytes.length; i++) {
						// Each byte becomes two hex digits and a space; for example, 10 becomes
						// "0a " and -1 becomes "ff ".
						int charCode = payloadBytes[i] & 0xff;
						if (charCode < 16) {
							result.append("0");
						}
						result.append(Integer
								.toHexString(charCode));
						result.append(' ');
					}
					chunk = result.toString();

				}
				msgReaded = true;
				System.out.println("MSG readed: " + chunk);
			}
		}catch (IOException e) {
			msgReaded = false;
			System.out.println("Can not be readed");
		}
		return msgReaded;
	}

	private void waitFor(int milliseconds) {
		try {
			synchronized (this) {
				// 0 still waits only 1000 ms, so the loop keeps polling state without needing a
				// notify.
				if (milliseconds == 0) {
					this.wait(1000);
				} else {
					this.wait(milliseconds);
				}
			}
		}catch (Exception e) {
		}
	}

	//SMS send method
	private boolean sendPendingSms() {
		boolean sent;
		// Prepare destination string
		String address;
		if (phoneNumber.startsWith("sms://")) {
			address = phoneNumber;
		} else {
			address = "sms://" + phoneNumber;
		}
		MessageConnection connSend = null;
		try {
			// Open client connection
			connSend = (MessageConnection) Connector.open(address);
			TextMessage msg = (TextMessage) connSend
					.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setAddress(address);
			msg.setPayloadText(pendingMessage);
			connSend.send(msg);//msg sent
			sent = true;
			connection.setMessageListener(this);
		}catch (Throwable t) {
			System.out.println("Send caught: ");
			t.printStackTrace();
			sent = false;
		}
		// The client connection is closed whether or not the send succeeded.
		if (connSend != null) {
			try {
				connSend.close();
			}
			catch (IOException e) {
				System.out.println("Closing connection caught: ");
				e.printStackTrace();
			}
		}
		return sent;
	}// end sendPendingSms
}// end class SmsMessenger
