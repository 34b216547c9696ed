/*
 * Lets the user pick a nearby Bluetooth device and push one file to it. The constructor builds the
 * device list and progress form and starts an inquiry, and deviceDiscovered fills the list while
 * devicesByRow maps each row index to its RemoteDevice. Choosing a row opens the file, records the
 * name to send and starts a service search on that device. servicesDiscovered stores the
 * connection URL, and serviceSearchCompleted then starts the sending thread, whose run method
 * streams the file over the session from ConnectionFactory. Fields such as fileConnection,
 * fileName and serviceUrl are shared between the UI callbacks and that thread, so the send
 * commands are refused while it runs.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

/**
 * The transfer runs on a separate Thread built around this object in startSending, not on this
 * Thread itself.
 */
public final class BluetoothFileSender extends Thread implements
		CommandListener, DiscoveryListener, Runnable {

	/**
	 * Service class list passed to searchServices; the true flag makes the UUID a short 16-bit
	 * form.
	 */
	private UUID[] serviceUuids = { new UUID("1105", true) };
	private Command backCommand = new Command(
			"Orqaga", Command.BACK, 3);
	private Command closeCommand;

	/**
	 * Leaves the transfer running and returns to the file list, adding Main.sending to that list
	 * until run removes it.
	 */
	private Command holdCommand;
	private Command sendCommand;
	private Command sendNamedCommand;
	
	private Command searchCommand;
	private Command cancelCommand = new Command(
			"Bek.qil.", Command.STOP, 3);

	private List deviceList;

	/**
	 * Row index of deviceList, as an Integer, to the RemoteDevice shown in that row.
	 */
	private Hashtable devicesByRow;
	private LocalDevice localDevice;
	private DiscoveryAgent discoveryAgent;
	public Form sendForm;
	private TextBox nameBox;
	private Gauge progressGauge;
	private FileConnection fileConnection;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Opened read-only on each send; set to null after a successful transfer, so this object sends
	 * only once.
	 */
	private String fileUrl;
	private Image btIcon;
	/**
	 * Connection URL of the last service record found; run opens the session with it.
	 */
	private String serviceUrl;

	/**
	 * Name put in the name header: the file's own name, or the text typed in nameBox.
	 */
	private String fileName;
	/**
	 * Passed to searchServices as the attribute set; while null, JSR-82 fetches only the default
	 * attributes.
	 */
	private int[] attributeIds;
	private PacketConnection obexSession;
	private Main midlet;
	/**
	 * The running transfer, if any; checked with isAlive so that only one transfer runs at a time.
	 */
	private Thread sending;

	public BluetoothFileSender(Main main, String fileUrl) {
		midlet = main;
		this.fileUrl = fileUrl;

		// Failures here only show a message and construction goes on; with no discoveryAgent, the
		// inquiry call in startDiscovery fails inside its own try.
		try {
			btIcon = Image.createImage("/images/bt.png");
		} catch (Exception e2) {
			Main.message("Xatolik" + e2, 0);
		}

		holdCommand = new Command("Olib qo'yish", Command.BACK, 3);

		sendCommand = new Command("Jo'natish", Command.OK, 0);
		searchCommand = new Command("Qidirish", Command.OK, 2);
		sendNamedCommand = new Command("Nomlab jo'natish", Command.OK, 1);
		
		devicesByRow = new Hashtable();

		try {
			localDevice = LocalDevice.getLocalDevice();
			discoveryAgent = localDevice.getDiscoveryAgent();
		} catch (Exception e2) {
			Main.message("Xatolik" + e2, 0);
		}

		deviceList = new List("Bluetooth qurilmasi", List.IMPLICIT);
		// A plain select on a row then reaches commandAction as sendCommand with deviceList as the
		// source.
		deviceList.setSelectCommand(sendCommand);

		deviceList.addCommand(backCommand);
		deviceList.addCommand(sendNamedCommand);
		deviceList.addCommand(searchCommand);
		deviceList.setCommandListener(this);

		sendForm = new Form("Jo'natilyapti... ");
		sendForm.addCommand(backCommand);
		sendForm.addCommand(holdCommand);
		sendForm.addCommand(cancelCommand);
		sendForm.setCommandListener(this);

		// The list is shown and filled as soon as the object exists.
		startDiscovery();
	}

	private void startDiscovery() {
		try {
			deviceList.setTitle("Bluthoots qidirilyapti...");
			deviceList.deleteAll();
			DisplayManager.show(deviceList);
			// The map is rebuilt alongside the emptied list so rows from an earlier inquiry
			// cannot be selected. It is keyed by row index, so devices that share a friendly name
			// stay apart.
			devicesByRow = new Hashtable();
			// GIAC finds generally discoverable devices; a failure to start, such as a
			// BluetoothStateException, lands in the catch and leaves the list empty.
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);

		} catch (Exception e2) {
			Main.message("Xatolik" + e2, 0);
		}
	}

	private void startSending() {
		// A live thread means a service search finished while a send was running, and that result
		// is ignored.
		if (sending != null && sending.isAlive()) {
			return;
		}
		sending = new Thread(this);
		sending.start();
	}
	
	private void showNameDialog() {
    	try {
			// Offers the file's current name for editing, at most 100 chars, with constraint 0
			// (ANY). Its sendCommand comes back to commandAction with nameBox as the source.
			// Exceptions are swallowed, so a failure leaves the device list on screen.
			nameBox = new TextBox("Nomlang:", fileConnection.getName(), 100, 0);
			nameBox.addCommand(backCommand);
			nameBox.addCommand(sendCommand);
			nameBox.setCommandListener(this);
			DisplayManager.show(nameBox);
    	} catch (Exception ex) {
    		
    	}
    }

	public final void deviceDiscovered(RemoteDevice remoteDevice,
			DeviceClass deviceClass) {
		try {
			String friendlyName;

			// The true flag asks the remote device over the air, which can throw IOException; that
			// device is then not listed.
			friendlyName = remoteDevice.getFriendlyName(true);
			// append returns the new row's index, which becomes the key, so row and map stay
			// aligned while rows are only appended.
			devicesByRow.put(new Integer(deviceList.append(friendlyName, btIcon)), remoteDevice);
			DisplayManager.show(deviceList);
		} catch (Exception e) {
			Main.message("Xatolik" + e, 0);
		}
	}

	public final void inquiryCompleted(int discType) {
		// Called however the inquiry ended; discType is not examined and only the title changes
		// back.
		deviceList.setTitle("Blutooth qurilmasi");
		DisplayManager.show(deviceList);
	}

	/**
	 * Starts the one sending thread once the search has found the service.
	 */
	public final void serviceSearchCompleted(int transID, int respCode) {
		// Other codes (no records, device not reachable, terminated, error) start nothing and show
		// no message.
		if (respCode == SERVICE_SEARCH_COMPLETED) {
			startSending();
		}
	}

	/**
	 * When several records arrive, the URL of the last one wins.
	 */
	public final void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		for (int i = 0; i < servRecord.length; i++) {
			try {
				// Parameter 0 requires neither authentication nor encryption; false means the
				// local device need not be master.
				serviceUrl = servRecord[i].getConnectionURL(0, false);
			} catch (Exception e) {
				Main.message("Xato " + e, 0);
			}
		}
	}


	/**
	 * The ifs are independent, so one command can match several; the back and hold checks do not
	 * return, then the busy guard, then the send steps in a try, and the search last.
	 */
	public final void commandAction(Command c, Displayable s) {

		if (c == holdCommand) {
			midlet.filesList.addCommand(Main.sending);
			DisplayManager.show(midlet.filesList);
		}

		if (c == backCommand && s == deviceList) {
			DisplayManager.show(midlet.filesList);
		}
		if (c == backCommand && s == sendForm) {
			DisplayManager.show(deviceList);
		}
		if (c == backCommand && s == nameBox) {
			DisplayManager.show(deviceList);
		}
		// One file goes at a time: the running transfer reads fileConnection and fileName.
		if ((c == sendCommand || c == sendNamedCommand) && sending != null && sending.isAlive()) {
			Main.message("Jo'natish davom etyapti", 2);
			return;
		}
		try {
			if (c == sendCommand) {
				if (s == deviceList) {
					// A connection from an earlier choice is closed before a new one replaces the
					// field.
					if (fileConnection != null) {
						fileConnection.close();
					}
					fileConnection = (FileConnection) Connector.open(fileUrl,
							Connector.READ);
					fileName = fileConnection.getName();
					// The device is looked up by the index of the selected row, which is the key
					// used in deviceDiscovered.
					discoveryAgent.searchServices(attributeIds, serviceUuids,
							(RemoteDevice) devicesByRow.get(new Integer(deviceList
									.getSelectedIndex())),
							this);
				}
				
				// From the naming dialog: fileConnection was opened in the sendNamedCommand
				// branch, and the row still selected in deviceList picks the device.
				if (s == nameBox) {
					fileName = nameBox.getString();
					discoveryAgent.searchServices(attributeIds, serviceUuids,
							(RemoteDevice) devicesByRow.get(new Integer(deviceList
									.getSelectedIndex())),
							this);
				}
				
			}
			if (c == sendNamedCommand && s == deviceList) {
				try {
					if (fileConnection != null) {
						fileConnection.close();
					}
					fileConnection = (FileConnection) Connector.open(fileUrl,
							Connector.READ);
					
					fileName = fileConnection.getName();
				} catch (Exception ex) {
					Main.message("Xatolik" + ex, 0);
					// Returning keeps the naming dialog from opening without an open file.
					return;
				}
				
				showNameDialog();
				
			}
			if (c == closeCommand) {
				DisplayManager.show(midlet.filesList);
				releaseResources();
			}
		} catch (Exception ex) {
			Main.message("Xatolik" + ex, 0);
		}

		if (c == searchCommand) {
			startDiscovery();
		}
	}

	/**
	 * Every resource is closed and then nulled, so a repeated call does nothing. All of it sits in
	 * one try, so an exception from one close skips the rest. The screens stay, so that after an
	 * error the device list still takes its commands.
	 */
	private void releaseResources() {
		try {
			if (obexSession != null) {
				obexSession.close();
				obexSession = null;
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (fileConnection != null) {
				fileConnection.close();
				fileConnection = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Runs on the sending thread after serviceSearchCompleted. fileConnection must have been
	 * opened by commandAction; a null one raises NullPointerException, handled by the general
	 * catch, which frees resources and returns to the device list.
	 */
	public final void run() {
		try {

			DisplayManager.show(sendForm);

			IntMap headers;
			int i;

			inputStream = fileConnection.openInputStream();

			// Open a connection to the OBEX server
			obexSession = (PacketConnection) ConnectionFactory.open(serviceUrl);

			// Obtain an empty OBEX packet
			headers = obexSession.newPacket();

			// The empty packet is exchanged first and the headers of the reply are reused for the
			// request.
			headers = obexSession.exchange(headers);
			// 1 is the OBEX name header, 195 (0xC3) the length header
			headers.put(1, fileName);
			headers.put(195, new Long(fileConnection.fileSize()));
			ObexConnection request = obexSession.createRequest(headers);

			// Bytes written here form the body of the request.
			outputStream = request.openOutputStream();

			StringItem nameItem = new StringItem("Fayl nomi: ", fileConnection
					.getName());
			StringItem sizeItem = new StringItem("Fayl hajmi", Long
					.toString(fileConnection.fileSize() / 1024)
					+ " kb");
			// The gauge counts KB; its maximum is at least 1, because a gauge needs a positive
			// maximum and a file under 1 KB would give 0.
			progressGauge = new Gauge("Jo'natish: ", false, Math.max(1, (int) (fileConnection
					.fileSize()
					/ 1024)), 1);

			progressGauge.setValue(0);

			sendForm.append(nameItem);
			sendForm.append(sizeItem);
			sendForm.append(progressGauge);
			DisplayManager.show(sendForm);

			// Copy the file in 50 KB chunks; the last chunk is shrunk to the remainder
			i = 0;
			long sent = 0;
			int bufferSize = 50 * 1024;
			byte data[] = new byte[bufferSize];
			int bufferExcess;
			boolean moreChunks = true;

			do {
				i++;

				// bufferExcess is how far i full chunks would pass the end of the file. Example
				// with 122880 bytes: i=1 gives -71680, i=2 gives -20480, i=3 gives 30720, so the
				// third chunk shrinks to 20480 bytes and the loop ends. An empty file, or a size
				// that is an exact multiple of 51200, ends with a zero-length pass that writes
				// nothing.
				bufferExcess = (int) (bufferSize * i - fileConnection
						.fileSize());

				if (bufferExcess > 0) {
					bufferSize = bufferSize - bufferExcess;
					data = new byte[bufferSize];
					moreChunks = false;
				}

				int filled = 0;
				// read may return fewer bytes than asked, so it repeats until the chunk is full or
				// read returns 0 or -1; only the filled bytes are written.
				for (int count; filled < bufferSize && (count = inputStream.read(data, filled, bufferSize - filled)) > 0; ) {
					filled += count;
				}
				outputStream.write(data, 0, filled);
				sent += filled;
				progressGauge.setValue((int) (sent / 1024));
			} while (moreChunks);

			// The normal path closes the file and streams itself and nulls their fields before
			// releaseResources runs.
			inputStream.close();
			fileConnection.close();
			fileConnection = null;
			inputStream = null;
			outputStream.close();
			outputStream = null;
			fileUrl = null;

			request.close();
			obexSession.disconnect(null);
			obexSession.close();
			releaseResources();
			deviceList = null;
			nameBox = null;
			sendForm = null;
			// Main.sending is removed on each exit path, success or failure, undoing holdCommand.
			midlet.filesList.removeCommand(Main.sending);
			// The alert itself leads back to the list, so showing the list does not hide it.
			DisplayManager.showAlert(new Alert("Info", "Obyekt jo'natildi!", null, AlertType.INFO), midlet.filesList);

		} catch (IOException ioe) {
			// Resources are released before the device list returns, so a new send reopens the
			// file from fileUrl.
			midlet.filesList.removeCommand(Main.sending);
			releaseResources();
			DisplayManager.show(deviceList);
			Main.message("Jo'natishda xatolik " + ioe, 0);
		} catch (Exception e) {
			midlet.filesList.removeCommand(Main.sending);
			DisplayManager.show(deviceList);
			Main.message("Xatolik" + e, 0);
			releaseResources();
		}
	}
}
