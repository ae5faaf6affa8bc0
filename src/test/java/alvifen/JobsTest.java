/*
 * Drives the whole program through its Controller and Swing components, checking preview pixels,
 * tool list rows, config.cfg and exported scripts. The tests read config.cfg,
 * grauverlauf_filmtest.png, preview.jpg and the presets folder from the working directory and
 * expect ImageMagick's convert in /usr/bin/. Each test saves config.cfg first; afterwards every
 * frame is disposed and the saved bytes are written back. Buttons and lists are looked up by type
 * and text in the showing frame titled Tools. Dialog answers must be queued before the click that
 * opens a modal dialog, because that click blocks until the dialog closes.
 */
package alvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job from the program's own start, run from the project's root under Xvfb. Modal dialogs
 * are answered from another thread, as a user would.
 */
public class JobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private byte[] savedConfig;
	private Controller c;

	@Before
	public void saveConfig() throws Exception {
		savedConfig = Files.readAllBytes(Paths.get("config.cfg"));
	}

	@After
	public void restore() throws Exception {
		// Disposing every frame, including those of earlier Controllers, stops tool from finding a
		// stale Tools frame, since it only considers showing ones.
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
		Files.write(Paths.get("config.cfg"), savedConfig);
	}

	private String config() throws Exception {
		return new String(Files.readAllBytes(Paths.get("config.cfg")));
	}

	/**
	 * Depth-first search in component order that returns the first match, or null. A non-null
	 * ptext is compared through a cast to AbstractButton, so ptext may only be given when ptype is
	 * a button type.
	 */
	private static <T extends Component> T find(Container pparent, Class<T> ptype, String ptext) {
		for (Component _c : pparent.getComponents()) {
			if (ptype.isInstance(_c) && (ptext == null || ptext.equals(((AbstractButton) _c).getText()))) {
				return ptype.cast(_c);
			}
			if (_c instanceof Container) {
				T _found = find((Container) _c, ptype, ptext);
				if (_found != null) {
					return _found;
				}
			}
		}
		return null;
	}

	/**
	 * Only the first showing frame titled Tools is searched; null when there is none.
	 */
	private static <T extends Component> T tool(Class<T> ptype, String ptext) {
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && f.getTitle().equals("Tools")) {
				return find(f, ptype, ptext);
			}
		}
		return null;
	}

	/**
	 * A missing button makes tool return null, and this then throws NullPointerException.
	 */
	private static void click(String pbutton) {
		tool(AbstractButton.class, pbutton).doClick();
	}

	private static String row(int pindex) {
		return tool(JList.class, null).getModel().getElementAt(pindex).toString();
	}

	/** Answers the next modal dialogs in turn. */
	@SafeVarargs
	private static void answerDialogs(Consumer<JDialog>... pactions) {
		// Each action waits for its own dialog: every 100 ms the thread scans all windows for a
		// showing JDialog it has not taken yet.
		Thread t = new Thread(() -> {
			Set<java.awt.Window> _answered = new HashSet<>();
			for (Consumer<JDialog> _action : pactions) {
				JDialog _dialog = null;
				while (_dialog == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
					for (java.awt.Window w : java.awt.Window.getWindows()) {
						// _answered stops a dialog that is still showing after its action was
						// queued from being handed to the next action too.
						if (w instanceof JDialog && w.isShowing() && _answered.add(w)) {
							_dialog = (JDialog) w;
						}
					}
				}
				JDialog _d = _dialog;
				// The action runs on the event dispatch thread. _d exists because the lambda needs
				// an effectively final variable.
				SwingUtilities.invokeLater(() -> _action.accept(_d));
			}
		});
		// As a daemon, a thread still waiting for dialogs does not keep the JVM alive after the
		// test.
		t.setDaemon(true);
		t.start();
	}

	private static Consumer<JDialog> chooseFile(File pfile) {
		return d -> {
			JFileChooser _fc = find(d, JFileChooser.class, null);
			_fc.setSelectedFile(pfile);
			_fc.approveSelection();
		};
	}

	private static Consumer<JDialog> chooseColor(Color pcolor) {
		return d -> {
			find(d, JColorChooser.class, null).setColor(pcolor);
			find(d, AbstractButton.class, "OK").doClick();
		};
	}

	/** What the preview window shows, as drawn. */
	private BufferedImage shown() throws Exception {
		// Paints the panel, image and overlays, at the panel's size on the event dispatch thread,
		// after the events queued before it.
		BufferedImage _img = new BufferedImage(c.window.getWindowWidth(), c.window.getWindowHeight(),
				BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> c.window.panel.paint(_img.getGraphics()));
		return _img;
	}

	private void mouse(int pid, int pbutton, int px, int py) {
		// dispatchEvent delivers the event to the panel's listener at once, so px and py are image
		// pixels.
		c.window.panel.dispatchEvent(new MouseEvent(c.window.panel, pid, System.currentTimeMillis(), 0, px, py, 1,
				false, pbutton));
	}

	private void pick(int pbutton, int px, int py) {
		mouse(MouseEvent.MOUSE_PRESSED, pbutton, px, py);
		mouse(MouseEvent.MOUSE_RELEASED, pbutton, px, py);
	}

	private static int grey(int px) throws Exception {
		return new Color(ImageIO.read(new File("grauverlauf_filmtest.png")).getRGB(px, 0)).getRed();
	}

	/**
	 * Fails if any one channel differs by more than the tolerance, printing both colors.
	 */
	private static void assertNear(Color pexpected, Color pactual, int ptolerance) {
		assertTrue(pexpected + " vs " + pactual, Math.abs(pexpected.getRed() - pactual.getRed()) <= ptolerance
				&& Math.abs(pexpected.getGreen() - pactual.getGreen()) <= ptolerance
				&& Math.abs(pexpected.getBlue() - pactual.getBlue()) <= ptolerance);
	}

	@Test
	public void startOpensBothWindowsWithConfigImageAndPresets() throws Exception {
		c = new Controller();
		// A fresh start leaves config.cfg byte for byte unchanged, selects the default preset and
		// shows the gradient, black at x 0 and white at x 599.
		assertEquals("/usr/bin/", c.IMAGEMAGICK_DIR);
		assertEquals(new String(savedConfig), config());
		assertEquals("default", tool(JComboBox.class, null).getSelectedItem());
		BufferedImage _shown = shown();
		assertEquals(Color.BLACK, new Color(_shown.getRGB(0, 10)));
		assertEquals(Color.WHITE, new Color(_shown.getRGB(599, 10)));
	}

	@Test
	public void missingImageMagickAsksForConvertAndStoresItsFolder() throws Exception {
		// On the first start a cancelled chooser keeps the missing folder and leaves config.cfg
		// unchanged. On the second, choosing /usr/bin/convert stores its folder with a trailing
		// slash.
		String _missing = "loaddir::\nimagemagick::/nonexistent/\nscriptpreset::default";
		Files.write(Paths.get("config.cfg"), _missing.getBytes());
		answerDialogs(d -> find(d, AbstractButton.class, "Enter path").doClick(),
				d -> find(d, JFileChooser.class, null).cancelSelection());
		c = new Controller();
		assertEquals("/nonexistent/", c.IMAGEMAGICK_DIR);
		assertEquals(_missing, config());
		assertEquals(Color.WHITE, new Color(shown().getRGB(599, 10)));
		answerDialogs(d -> find(d, AbstractButton.class, "Enter path").doClick(), chooseFile(new File("/usr/bin/convert")));
		c = new Controller();
		assertEquals("/usr/bin/", c.IMAGEMAGICK_DIR);
		assertTrue(config().contains("imagemagick::/usr/bin/\n"));
	}

	@Test
	public void loadImageResizesIntoPreviewAndSavesLocation() throws Exception {
		File _scan = tmp.newFile("scan.png");
		// A uniform scan: Load Image must write preview.jpg with one side matching the panel and
		// neither side larger, show the color within 3 per channel, and record the path as the
		// first config line.
		BufferedImage _img = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = _img.getGraphics();
		g.setColor(new Color(200, 100, 50));
		g.fillRect(0, 0, 1600, 1200);
		ImageIO.write(_img, "png", _scan);
		c = new Controller();
		answerDialogs(chooseFile(_scan));
		click("Load Image");
		BufferedImage _preview = ImageIO.read(new File("preview.jpg"));
		assertTrue(_preview.getWidth() == c.window.getWindowWidth() || _preview.getHeight() == c.window.getWindowHeight());
		assertTrue(_preview.getWidth() <= c.window.getWindowWidth() && _preview.getHeight() <= c.window.getWindowHeight());
		assertNear(new Color(200, 100, 50), new Color(shown().getRGB(10, 10)), 3);
		assertTrue(config().startsWith("loaddir::" + _scan.getAbsolutePath() + "\n"));
	}

	@Test
	public void addSelectsTheNewPointPastTheVisibleRowsAndRemoveDropsTheSelected() throws Exception {
		c = new Controller();
		// The program starts with two points, so the first Add makes three. Each Add must select
		// the new last point.
		for (int i = 3; i <= 10; i++) {
			click("Add");
			assertEquals(i, tool(JList.class, null).getModel().getSize());
			assertEquals(i - 1, c.toolframe.getColorPointsList_selectedIndex());
		}
		tool(JList.class, null).setSelectedIndex(1);
		// Removing point 1 of ten leaves nine, with the first added point, still unset, moved up
		// to index 1.
		click("Remove");
		assertEquals(9, tool(JList.class, null).getModel().getSize());
		assertEquals("0,0,0 -> 0,0,0", row(0));
		assertEquals("- -> -", row(1));
	}

	@Test
	public void pickingSetsNegativeAndPositiveColorsOfTheSelectedPoint() throws Exception {
		c = new Controller();
		tool(JList.class, null).setSelectedIndex(1);
		// Dragging from (300,20) to (340,60) draws the outline, whose bottom edge crosses
		// (320,60). Releasing removes it, and point 1 then reads as the gray at x 300 -> white.
		mouse(MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON1, 300, 20);
		mouse(MouseEvent.MOUSE_DRAGGED, MouseEvent.NOBUTTON, 340, 60);
		assertEquals(Color.GREEN, new Color(shown().getRGB(320, 60)));
		mouse(MouseEvent.MOUSE_RELEASED, MouseEvent.BUTTON1, 300, 20);
		assertNotEquals(Color.GREEN, new Color(shown().getRGB(320, 60)));
		int v = grey(300);
		assertEquals(v + "," + v + "," + v + " -> 255,255,255", row(1));

		click("Add");
		pick(MouseEvent.BUTTON1, 200, 20);
		// estimated on the straight line through (0,0) and (v,255)
		int _neg = grey(200), _estimate = (int) Math.round(_neg * 255d / v);
		// For example, v = 150 and a negative gray of 100 would give round(100 * 255 / 150) = 170.
		assertEquals(_neg + "," + _neg + "," + _neg + " -> " + _estimate + "," + _estimate + "," + _estimate, row(2));
		pick(MouseEvent.BUTTON3, 450, 20);
		int _pos = grey(450);
		assertTrue(row(2).endsWith(" -> " + _pos + "," + _pos + "," + _pos));
	}

	@Test
	public void negAndPosColorButtonsSetTheSelectedPoint() throws Exception {
		c = new Controller();
		tool(JList.class, null).setSelectedIndex(0);
		answerDialogs(chooseColor(new Color(10, 20, 30)));
		click("Neg. Color");
		answerDialogs(chooseColor(new Color(40, 50, 60)));
		click("Pos. Color");
		assertEquals("10,20,30 -> 40,50,60", row(0));
	}

	@Test
	public void showProcessedFollowsEveryChangeOfThePoints() throws Exception {
		c = new Controller();
		tool(JList.class, null).setSelectedIndex(1);
		pick(MouseEvent.BUTTON3, 300, 20);
		// With show processed off, the white pixel at x 599 stays white. Once on, it takes the
		// gray picked with the right button, and a later pick updates the preview without another
		// toggle.
		assertEquals(Color.WHITE, new Color(shown().getRGB(599, 10)));
		click("show processed");
		assertEquals(grey(300), new Color(shown().getRGB(599, 10)).getRed());
		pick(MouseEvent.BUTTON3, 100, 20);
		assertEquals(grey(100), new Color(shown().getRGB(599, 10)).getRed());
		click("show processed");
		assertEquals(Color.WHITE, new Color(shown().getRGB(599, 10)));
	}

	@Test
	public void overUnderExposureMarksClippedPixels() throws Exception {
		c = new Controller();
		click("show over/underexposure");
		// Black at x 0 is marked blue and white at x 599 red, while the unclipped middle gray
		// keeps equal red and blue. Toggling off restores black.
		assertEquals(Color.BLUE, new Color(shown().getRGB(0, 10)));
		assertEquals(Color.RED, new Color(shown().getRGB(599, 10)));
		Color _middle = new Color(shown().getRGB(300, 10));
		assertEquals(_middle.getRed(), _middle.getBlue());
		click("show over/underexposure");
		assertEquals(Color.BLACK, new Color(shown().getRGB(0, 10)));
	}

	@Test
	public void mousePositionIsShownUntilTheMouseLeaves() throws Exception {
		c = new Controller();
		mouse(MouseEvent.MOUSE_MOVED, MouseEvent.NOBUTTON, 300, 200);
		// The crosshair runs through x 300 and y 200 across the whole panel. MOUSE_EXITED clears
		// it.
		assertEquals(Color.GREEN, new Color(shown().getRGB(300, 50)));
		assertEquals(Color.GREEN, new Color(shown().getRGB(50, 200)));
		mouse(MouseEvent.MOUSE_EXITED, MouseEvent.NOBUTTON, 300, 200);
		assertNotEquals(Color.GREEN, new Color(shown().getRGB(300, 50)));
	}

	private void export(int pdecimals, File pscript) {
		tool(JFormattedTextField.class, null).setText("" + pdecimals);
		answerDialogs(chooseFile(pscript));
		click("Export");
	}

	@Test
	public void exportedScriptWritesTheProcessedPreview() throws Exception {
		// a colour negative: red and blue run along x, green along y
		File _negative = tmp.newFile("negative.png");
		// All values stay in 0..255: red 80..229 and blue 220..71 along x, green 40..239 along y.
		BufferedImage _img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 300; x++) {
				_img.setRGB(x, y, new Color(80 + x / 2, 40 + y, 220 - x / 2).getRGB());
			}
		}
		ImageIO.write(_img, "png", _negative);
		c = new Controller();
		c.loadAsCalibrationimage(_negative.getAbsolutePath());
		tool(JList.class, null).setSelectedIndex(0);
		pick(MouseEvent.BUTTON1, 700, 50);
		tool(JList.class, null).setSelectedIndex(1);
		pick(MouseEvent.BUTTON1, 50, 450);
		click("Add");
		pick(MouseEvent.BUTTON1, 400, 250);
		pick(MouseEvent.BUTTON3, 300, 300);
		click("show processed");

		File _script = new File(tmp.getRoot(), "positive.sh");
		// With 11 decimals, Export must return without any modal dialog, since none is answered
		// here, and must write no script. Export with 6 decimals then goes through.
		tool(JFormattedTextField.class, null).setText("11");
		click("Export");
		assertFalse(_script.exists());
		export(6, _script);

		// the preview as the window loaded it, without a second JPEG decoder
		File _in = tmp.newFile("preview.png"), _out = new File(tmp.getRoot(), "out put.png");
		ImageIO.write(ImageIO.read(new File("preview.jpg")), "png", _in);
		// The script takes the input and output paths. The space in the output name requires it to
		// keep each argument whole.
		Process p = new ProcessBuilder(_script.getPath(), _in.getPath(), _out.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
		BufferedImage _positive = ImageIO.read(_out), _shown = shown();
		// Every seventh pixel in both directions must match the processed preview within 2 per
		// channel.
		for (int y = 0; y < _positive.getHeight(); y += 7) {
			for (int x = 0; x < _positive.getWidth(); x += 7) {
				assertNear(new Color(_shown.getRGB(x, y)), new Color(_positive.getRGB(x, y)), 2);
			}
		}
	}

	@Test
	public void presetChoiceIsSavedAndUsedByTheNextExport() throws Exception {
		File _preset = new File("presets/zz_test");
		// A throwaway preset folder. The finally block removes its files and the folder even when
		// an assertion fails.
		_preset.mkdirs();
		try {
			Files.write(new File(_preset, "pre.sh").toPath(), "# pre zz_test".getBytes());
			Files.write(new File(_preset, "post.sh").toPath(), "# post zz_test".getBytes());
			c = new Controller();
			tool(JComboBox.class, null).setSelectedItem("zz_test");
			// The chosen preset is saved at once as the last config entry, and the next export
			// starts with pre.sh's text followed by the -fx options.
			assertTrue(config().endsWith("scriptpreset::zz_test"));
			File _script = new File(tmp.getRoot(), "s.sh");
			export(2, _script);
			assertTrue(new String(Files.readAllBytes(_script.toPath())).startsWith("# pre zz_test\n-channel R -fx"));
		} finally {
			for (File f : _preset.listFiles()) {
				f.delete();
			}
			_preset.delete();
		}
	}
}
