import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Shows one image and moves to the previous or next image in the same directory.
 */
public final class ImageViewer implements KeyHandler {
	private Image image;
	private ImageCanvas viewer;
	
	private InputStream fileStream;
	private String[] siblingUrls;
	private FileConnection currentFile, dirConnection;
	
	public ImageViewer() {
		// Both entries are null until a scan fills them.
		this.siblingUrls = new String[2];
		// Инициализируем каноничный холст
		this.viewer = new ImageCanvas();
		this.viewer.keyHandler = this;
		DisplayManager.show(this.viewer);
	}
	
	public final void loadImage(String url) {
		try {
		    // Подключаемся к файлу
		    this.currentFile = (FileConnection) Connector.open(url);
		    // отрываем инпут стрим
		    this.fileStream = this.currentFile.openInputStream();
		    // создаём изображение из стрима
		    this.image = Image.createImage(this.fileStream);
		    // Получаем имя текущего файла
		    String currentFileName = this.currentFile.getName();
		    // Получаем список файлов, находящихся рядом с текущей картинкой
		    this.siblingUrls = this.scanSiblings();

		    this.currentFile.close();
		    this.fileStream.close();

		    // Показываем изображение на холсте
		    this.viewer.show(this.image, currentFileName);
		    // обновляем холст
		    this.viewer.repaint();
			
		} catch(Exception exc) {
		    Main.message(exc.toString(), 0);
		    exc.printStackTrace();
		    
		} catch(OutOfMemoryError err) {
		    Main.message(err.toString(), 0);
		} finally {
		    try {
			    this.currentFile.close();
			    this.fileStream.close();
		    } catch (Exception ex) {
		    }
		}
	}
	
	/**
	 * Returns [previous, next] among files ending in .jpg, .jpeg, .png, .gif or .bmp, matched
	 * case-insensitively, in listing order. With no neighbour, each side points back to the
	 * current file.
	 */
	private String[] scanSiblings() {
		// Ищем два соседних файла
		// Мы сканируем список всех файлов и получем необходимх двух
		try {
		    // Получаем имя текущего файла
		    String fileToFind = this.currentFile.getName();
		    // Имя предыдущего найденного файла
		    String previousFileName = null;
		    // Подключаемся к каталогу
		    this.dirConnection = (FileConnection) Connector.
			    open("file://" + this.currentFile.getPath());
		    Enumeration childFiles = this.dirConnection.list();
		    // Флаг работы цикла
		    boolean continueLoop = true;
		    
		    while(childFiles.hasMoreElements() && continueLoop) {
				String fileName = (String) childFiles.nextElement();
				String lowerCaseFileName = fileName.toLowerCase();
	
				if(!lowerCaseFileName.endsWith(".jpg") && !lowerCaseFileName.endsWith(".jpeg") && !lowerCaseFileName.endsWith(".png") && !lowerCaseFileName.endsWith(".gif") && !lowerCaseFileName.endsWith(".bmp")) {
				    continue;
				}
				
				// Это сам текущий файл
				if (fileName.equals(fileToFind)) {
					// Получение имени предыдущего файла
				    if(previousFileName != null) {
					    // previousFileName holds only image names, because other files skip this
					    // assignment at the end of the loop.
					    this.siblingUrls[0] = "file://" + this.dirConnection.getPath() + this.dirConnection.getName() + previousFileName;
				    }
				    else {
					    this.siblingUrls[0] = "file://" + this.dirConnection.getPath() + this.dirConnection.getName() + fileName;
				    }
	
	
				    // получение имени следующего файла
				    if(!childFiles.hasMoreElements()) {
					    // The current file is the last entry, so next points to itself.
					    this.siblingUrls[1] = "file://" + this.dirConnection.getPath() + this.dirConnection.getName() + fileToFind;
					    continueLoop = false;
				    }
				    
	
				    while(childFiles.hasMoreElements() && continueLoop) {
					    fileName = (String) childFiles.nextElement();
					    lowerCaseFileName = fileName.toLowerCase();
	
					    if(lowerCaseFileName.endsWith(".jpg") || lowerCaseFileName.endsWith(".jpeg") || lowerCaseFileName.endsWith(".png") || lowerCaseFileName.endsWith(".gif") || lowerCaseFileName.endsWith(".bmp")) {
						    this.siblingUrls[1] = "file://" + this.dirConnection.getPath() + this.dirConnection.getName() + fileName;
						    continueLoop = false;
						    break;
					    }
					    else if(!childFiles.hasMoreElements()) {
						    this.siblingUrls[1] = "file://" + this.dirConnection.getPath() + this.dirConnection.getName() + fileToFind;
						    continueLoop = false;
						    break;
					    }
				    }
				}
	
				previousFileName = fileName;
		    }
	
		    this.dirConnection.close();
		    this.dirConnection = null;
	
		    while(childFiles.hasMoreElements()) {
		    	childFiles.nextElement();
		    }
	
		} catch (Exception e) {
		    // On failure the earlier URLs in the reused array are kept and returned.
		    Main.message("Xato: " + e, 0);
		    try {
			    this.dirConnection.close();
		    } catch (Exception ex) {
		    }
		}
		
		return this.siblingUrls;
	}

	public final void handleKey(int keyCode) {
		switch(keyCode) {
			case -6 :
				// отображаем каноничный холст со списком файлов
			    DisplayManager.show(DisplayManager.getFilesList());
			    return;
					    
			case -7:
				// отображаем каноничный холст со списком файлов
			    DisplayManager.show(DisplayManager.getFilesList());
				return;
				
			// Keys 6 and up go to the previous image; keys 8 and down go to the next.
			case Canvas.KEY_NUM6:
				// переходим к предыдущему файлу
				this.loadImage(this.siblingUrls[0]);
				return;
					    
			case Canvas.KEY_NUM8:
				// переходим к следующему файлу
				this.loadImage(this.siblingUrls[1]);
				return;
			
			case Canvas.KEY_STAR:
				// Переключаем отображение названия файла
				this.viewer.toggleLabel();
				this.viewer.repaint();
				return;
				
			case Canvas.KEY_POUND:
				// отображаем каноничный холст со списком файлов
				DisplayManager.show(DisplayManager.getFilesList());
				return;
					
			case -1 : // кнопка вверх, переходим к предыдущему файлу
			    this.loadImage(this.siblingUrls[0]);
				return;
					
			case -2 : // кнопка вниз, переходим к следующему файлу
				this.loadImage(this.siblingUrls[1]);
		}
	}
}
