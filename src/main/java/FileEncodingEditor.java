/*
 * Edits a text file in CP-1251 or UTF-8 and writes the result back in place. The constructor opens
 * the file read-write and shows a settings form: an empty file gets only an encoding choice and
 * then a blank editor, while any other file also gets an action and font size and is opened in a
 * FilePageReader. openText receives the text of a span with its start and end positions, and
 * saving replaces that span while keeping what lies before and after it. Saving renames the file
 * to a hidden .tmp copy, rebuilds the file under its original name from that copy, and deletes the
 * copy; the encoding field picks the byte or the char path. The newest instance is kept in a
 * static field for getInstance.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;

/**
 * 
 * This class is responsible for creating settings, editor form,
 * and creating and saving the file.
 */

public final class FileEncodingEditor 
							implements CommandListener {

	private Main midlet; 
	
	private String fileUrl;
	public Command backCommand;
	public Command saveCommand;
	public Command selectCommand;
	private InputStream inputStream;
	private OutputStreamWriter textWriter;
	private FileConnection fileConnection;
	
	/**
	 * A choice's index becomes the encoding field, so this order must match the CP1251 and UTF8
	 * indices below.
	 */
	public static final String[] encodings = {"CP-1251", "UTF-8"};
	/*Encoding indices*/
	private static final int CP1251 = 0;
	private static final int UTF8 = 1;
	
	private ChoiceGroup encodingChoice;
	private ChoiceGroup fontSizeChoice;
	private ChoiceGroup actionChoice;
	private Form settingsForm;
	public Font font;
	private TextInput textScreen;
	private FilePageReader viewer;
	
	private static FileEncodingEditor instance;
	/**
	 * 0 for CP-1251 or 1 for UTF-8, taken from encodingChoice; writeContent also has a case for 2,
	 * the raw per-char mapping.
	 */
	private int encoding;
	
	/**
	 * Set once applySettings opens the file in a viewer; back and save then open a new
	 * FilePageReader instead of showing the file list.
	 */
	private boolean configured = false;
	/**
	 * Span being edited, set by openText: offset is where it starts, length how much it covers.
	 */
	private long length;
	private long offset;
	
	
	/**
	 * Opens the file and shows the settings form at once; the static instance then points at this
	 * newest editor.
	 */
	public FileEncodingEditor(String url) { 		
			saveCommand = new Command("Saqlash", Command.BACK, 0);
			backCommand = new Command("Orqaga", Command.BACK, 0);
			selectCommand = new Command("Tanlash", Command.OK, 0);
			midlet = (Main) Main.getMIDlet();
			
			fileUrl = url;
			instance = this;
			showSettings();
	}
		
	private void showSettings() {
		try {
			// READ_WRITE is needed because saving renames, hides and deletes the file through this
			// connection.
			fileConnection = (FileConnection) 
			Connector.open(fileUrl, Connector.READ_WRITE);
			
			// An empty file has nothing to view, so only the encoding is asked and Select goes
			// straight to an empty editor.
			if (fileConnection != null && fileConnection.fileSize() == 0) {
				settingsForm = new Form("Yozuvni o'zgartirish");
				settingsForm.setCommandListener(this);
				settingsForm.addCommand(selectCommand);
				settingsForm.addCommand(backCommand);
				encodingChoice = new 
					ChoiceGroup("Yozuvni kodlash",
							ChoiceGroup.EXCLUSIVE, encodings, null); 
				settingsForm.append(encodingChoice);
				DisplayManager.show(settingsForm);
			} else {
				settingsForm = new Form("Sozlashdan oldin");
				settingsForm.setCommandListener(this);
				settingsForm.addCommand(selectCommand);
				settingsForm.addCommand(backCommand);
				encodingChoice = new 
					ChoiceGroup("Yozuvni kodlash",
							ChoiceGroup.POPUP, encodings, null);
				settingsForm.append(encodingChoice);
				
				// The action list has a single entry; applySettings compares the selected string
				// against it.
				String[] items = {"\u041echish"};
				actionChoice = new ChoiceGroup("Harakat", ChoiceGroup.EXCLUSIVE,
						items, null);
				settingsForm.append(actionChoice);
			
				// Order matters: applySettings maps index 0 to medium, 1 to small and 2 to large.
				String[] fontSizeItems = {"O'rtacha", "Kichik", "Katta"};
				fontSizeChoice = new ChoiceGroup("Shrift hajmi", ChoiceGroup.POPUP, fontSizeItems, null);
				settingsForm.append(fontSizeChoice);
				DisplayManager.show(settingsForm);
				
			}
			
		} catch (Exception e) {
			Main.message(e.toString(), 0);
		}
	}
		
	/**
	 * The save runs on the caller's thread, and afterwards the thread returned by showInThread is
	 * joined. An encoding other than 0 or 1 saves nothing.
	 */
	private void saveText(String text, long offset, long length) {
		
		GaugeForm waitForm = new GaugeForm("Saqlash...");
		Thread waiting = DisplayManager.showInThread(waitForm);
		
		switch (encoding) {
		case CP1251:
			this.saveAsBytes(text, offset, length);
			break;
			
		case UTF8:
			this.saveAsChars(text, offset, length);
			break;
		}
		// The wait form must be on show before the next screen, or it would stay over it.
		try {
			waiting.join();
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * 
	 * @param text
	 * @param offset specifies how many bytes are kept unchanged from the beginning.
	 * @param length specifies how many bytes after that point are replaced by the text. 
	 */

	private void saveAsBytes(String text, long offset, long length) {
		
		/* The original file is renamed to a hidden .tmp copy, the new content
		 * is written to a new file under the original name and the copy is
		 * deleted afterwards. */
		
		FileConnection newFile = null;
		OutputStream os = null;
		try {
			// 100 KB copy buffer; the last pass of the head loop shrinks it to what is left of
			// offset.
			int write = 102400;
			byte[] bytes = new byte[write];
			String fileName = fileConnection.getName();
			String mainPath = fileConnection.getURL();

		    // The copy is named after the file plus .tmp in the same folder; a leftover from an
		    // earlier save is deleted first, since rename fails when the target name exists.
		    FileConnection tempFile = (FileConnection) Connector.open("file://" +
		    											fileConnection.getPath() + 
		    											fileName + ".tmp");
		    if (tempFile.exists()) {
		    	tempFile.delete();
		    }
		    
		    tempFile.close();
		    
		    fileConnection.rename(fileName + ".tmp");
		    // Reopened on the new name: MicroEmulator's rename leaves the connection on the old one.
		    fileConnection = (FileConnection) Connector.open(mainPath + ".tmp");
		    fileConnection.setHidden(true);
		    
		    // mainPath was read before the rename, so newFile is created where the original was.
		    newFile = (FileConnection) Connector.open(mainPath);
		    newFile.create();
		    
		    os = newFile.openOutputStream();
		    
		    inputStream = fileConnection.openInputStream();
		    
		    boolean cont = true; // control flow
		    int currentRead = 0;
		    int last = 0;
		    
		    // Copies the first offset bytes unchanged. Example with offset 150000: the first pass
		    // reads 102400, the second sees 47600 left, shrinks the buffer to that and ends. With
		    // offset 0 the loop is skipped.
		    while (cont && last != -1 && offset != 0) {
		    	if (offset - currentRead < write) {
		    		write = (int) offset - currentRead;
		    		bytes = new byte[write];
		    		cont = false;
		    	}
		    	
		    	last = inputStream.read(bytes, 0, write);
		    	// A read may return fewer bytes than asked, so the buffer is topped up until full
		    	// or the stream ends.
		    	for (int more; last > 0 && last < write && (more = inputStream.read(bytes, last, write - last)) > 0; ) {
		    		last += more;
		    	}
		    	currentRead = currentRead + last;
		    	if (last > 0) {
		    		os.write(bytes, 0, last);
		    	}
		    }
		    
            // Write the edited text to the output stream
            this.writeContent(text, os);
		    
		    // Skips the old bytes of the span in the copy, so the tail resumes just after it.
		    inputStream.skip(length);
		    
		    byte[] tailBytes = new byte[102400];
		    // Bytes after the span: size of the copy minus offset minus length; the loop also
		    // stops at end of stream.
		    long tailCount = fileConnection.fileSize() - offset - length; 
		    
		    int tailRead = 0;
		    
		    while (tailRead < tailCount) {
		    	int netRead = inputStream.read(tailBytes); 
		    	if (netRead == -1) {
		    		break;
		    	}
		    	tailRead = tailRead + netRead;
		    	os.write(tailBytes, 0, netRead);
		    }

		    os.close();
		    inputStream.close();
		    newFile.close();
		    // The hidden copy is deleted only once the new file is complete; after an exception it
		    // stays behind under the .tmp name.
		    fileConnection.delete();
		    
		    // Reopened on the rebuilt file so that a later save can rename it again.
		    fileConnection = (FileConnection) Connector.open(mainPath);
		} catch(Exception e) {
			Main.message("Yozuvni saqlashda xatolik:" + e.toString(), 0);
			e.printStackTrace();
		} finally {
			closeQuietly(os, newFile, null);
		}
	}
	
	/**
	 * Closes what a save opened, also when it failed; each part may be null or already closed.
	 */
	private void closeQuietly(OutputStream os, FileConnection newFile, InputStreamReader textReader) {
		// Each close has its own try, so one failure does not skip the rest; inputStream and
		// textWriter are read from the fields, not from the arguments.
		try {
			textWriter.close();
		} catch (Exception e) {}
		try {
			os.close();
		} catch (Exception e) {}
		try {
			textReader.close();
		} catch (Exception e) {}
		try {
			inputStream.close();
		} catch (Exception e) {}
		try {
			newFile.close();
		} catch (Exception e) {}
	}

	/**
	 * Same rename, copy and delete steps as saveAsBytes, but the head and tail pass through a
	 * UTF-8 reader and the output through textWriter, so these loops count chars, not bytes.
	 */
	private void saveAsChars(String text, long offset, long length) {
		
		FileConnection newFile = null;
		OutputStream os = null;
		InputStreamReader textReader = null;
		try {
			int write = 102400;
			char[] chars = new char[write];
			String fileName = fileConnection.getName();
			String mainPath = fileConnection.getURL();

		    FileConnection tempFile = (FileConnection) Connector.open("file://" +
		    											fileConnection.getPath() + 
		    											fileName + ".tmp");
		    
		    if (tempFile.exists()) {
		    	tempFile.delete();
		    }
		    tempFile.close();
		    fileConnection.rename(fileName + ".tmp");
		    // Reopened on the new name: MicroEmulator's rename leaves the connection on the old one.
		    fileConnection = (FileConnection) Connector.open(mainPath + ".tmp");
		    fileConnection.setHidden(true);
		    newFile = (FileConnection) Connector.open(mainPath);
		    newFile.create();
		    os = newFile.openOutputStream();
		    // writeContent writes the text through this same writer in the UTF8 case, so head,
		    // text and tail stay in order in its buffer.
		    textWriter = new OutputStreamWriter(os, "UTF-8");
		    
		    inputStream = fileConnection.openInputStream();
		    textReader = new InputStreamReader(inputStream, "UTF-8");
		    boolean cont = true; // control flow
		    int currentRead = 0;
		    int last = 0;
		    
		    while (cont && last != -1 && offset != 0) {
		    	if (offset - currentRead < write) {
		    		write = (int) offset - currentRead;
		    		chars = new char[write];
		    		cont = false;
		    	}
		    	
		    	last = textReader.read(chars, 0, write);
		    	for (int more; last > 0 && last < write && (more = textReader.read(chars, last, write - last)) > 0; ) {
		    		last += more;
		    	}
		    	
		    	currentRead = currentRead + last;
		    	if (last > 0) {
		    		textWriter.write(chars, 0, last);
		    	}
		    }
		    
            // Write the edited text to the output stream
            this.writeContent(text, os);
		    
		    // skip counts chars here, as the reader decodes UTF-8.
		    textReader.skip(length);
		    
		    char[] lastChars = new char[102400];
		    long tailCount = fileConnection.fileSize() - offset - length; 
		    
		    int tailRead = 0;
		    
		    while (tailRead < tailCount) {
		    	int netRead = textReader.read(lastChars); 
		    	// tailCount counts bytes; a multi-byte char makes it larger than the chars left.
		    	if (netRead == -1) {
		    		break;
		    	}
		    	tailRead = tailRead + netRead;
		    	textWriter.write(lastChars, 0, netRead);
		    }

		    // flush pushes the writer's buffered chars into os before os is closed; closing os
		    // first would drop them.
		    textWriter.flush();
		    os.close();
		    inputStream.close();
		    textWriter.close();
		    textReader.close();
		    newFile.close();
		    fileConnection.delete();
		    
		    fileConnection = (FileConnection) Connector.open(mainPath);
		} catch(Exception e) {
			Main.message("Yozuvni saqlashda xatolik:" + e.toString(), 0);
			e.printStackTrace();
		} finally {
			closeQuietly(os, newFile, textReader);
		}
	}

	
	/**
	 * @param text to be written 
	 * @param out target output stream
	 * @return true if the text was written, false otherwise;
	 * @throws Exception
	 */
	
	private boolean writeContent(String text, OutputStream out) throws Exception {
		switch (encoding) {
		case CP1251: {
			byte[] bytes = this.toCp1251Bytes(text);
			out.write(bytes);
			return true;
		}
		case UTF8: {
			textWriter.write(text);
			return true;
		}
		case 2: {
			byte[] bytes = this.toRawBytes(text);
			out.write(bytes);
			return true;
		}
		default: {
			return false;
		}
		}
	}

	/**
	 * The third argument is the end of the span, and its size is stored: openText(text, 200, 500)
	 * gives offset 200 and length 300.
	 */
	public final void openText(String text, long offset, long length){
		textScreen = new TextInput(text);
		this.offset = offset;
		this.length = length - offset;
		DisplayManager.show(textScreen);
	}
	
	/**
	 * backCommand and saveCommand are handled whichever screen sends them; only selectCommand is
	 * tied to settingsForm.
	 */
	public final void commandAction(Command c, Displayable s) {
		if (c == backCommand) {
			textScreen = null;
			if (this.configured) {
				viewer = new FilePageReader(fileUrl, font, encoding);
			} else {
				DisplayManager.show(DisplayManager.getFilesList());
			}
			
		}
		
		if (c == saveCommand) {
			// textScreen must have been set by openText; the span saved is the one openText
			// recorded.
			saveText(textScreen.getText(), offset, length);
			textScreen = null;
			if (configured) {
				viewer = new FilePageReader(fileUrl, font, encoding);
			} else {
				DisplayManager.show(DisplayManager.getFilesList());
			}
		}
		
		if (s == settingsForm && c == selectCommand) {
			try {
				// The size is checked again instead of remembering the form shown; an empty file
				// opens a blank editor with offset and length 0, so a save writes just the text.
				if (fileConnection.fileSize() == 0) {
					this.encoding = encodingChoice.getSelectedIndex();
					this.openText("", 0, 0);
				} else {
					applySettings();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Only the single action entry is acted on: it picks the font from fontSizeChoice, stores the
	 * encoding, marks the editor configured and opens a FilePageReader on the file.
	 */
	private void applySettings() {
		if (actionChoice.getString(actionChoice.getSelectedIndex()).equals("\u041echish")) {
			switch (fontSizeChoice.getSelectedIndex()) {
			case 0:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				break;
			
			case 1:
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				break;
			
			case 2: 
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
				break;
			}
	
			this.encoding = encodingChoice.getSelectedIndex();
			configured = true;
			viewer = new FilePageReader(fileUrl, font, encoding);
			}
	}
	
	/**
	 * The newest editor constructed, or null before any.
	 */
	public static FileEncodingEditor getInstance() {
		return instance;
	}
	
	/** 
	 * @param str the string to be encoded
	 * @return bytes encoded in Cp1251
	 */
	private static byte[] toCp1251Bytes(String str) {
		
		// One byte per char, from CyrillicCodec. For example, U+0410 becomes 0xC0.
		char[] chars = str.toCharArray();
		byte[] bytes = new byte[chars.length];

		for (int i = 0; i < bytes.length; i++){
			bytes[i] = (byte) CyrillicCodec.encodeCp1251(chars[i]);
		}
		return bytes;
	}

	/** 
	 * @param str the string to be encoded
	 * @return bytes encoded in raw encoding
	 */
	private static byte[] toRawBytes(String str) {
		
		// One byte per char through CyrillicCodec.encodeRaw; for example, U+0410 becomes 0xE1.
		char[] chars = str.toCharArray();
		byte[] bytes = new byte[chars.length];
		
		for (int i = 0; i < bytes.length; i++){
			bytes[i] = (byte) CyrillicCodec.encodeRaw(chars[i]);
		}
		return bytes;
	}
	public final void closeAndRestore() {
		// A failure to close is ignored, so the rest of the reset still runs.
		try {
			fileConnection.close();
		} catch (Exception ex) {
			
		}
		DisplayManager.show(midlet.filesList);
		configured = false;
		// A viewer exists only after applySettings or a return from editing; its streams are
		// closed and the midlet's reference to it cleared.
		if (viewer != null) {
			viewer.closeStreams();
			midlet.textViewer.viewer = null;
		}
	}
}
