/*
 * Builds a Swing control window with absolute positioning that edits a shared list of color points
 * and passes the user's choices to the controller. The ColorPoint list comes in by reference and
 * is changed in place by the add, remove and color-chooser actions. After each change,
 * updateColorPointsList rebuilds the visible rows from that list. One ButtonListener handles every
 * button and the preset combo box by comparing the event source, while a list selection listener
 * records the row index that the remove and color buttons later read. File dialogs start from a
 * remembered last file, and the saving variant stores each approved file and asks the controller
 * to save its configuration.
 */
package alvifen;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ToolFrame {

	/**
	 * Receives every display toggle, image load, curve export and preset change made in this
	 * window.
	 */
	Controller ref_controller;
	private JFrame window;
	private Container contentPane;

	/**
	 * Holds the last file approved in a remembering dialog, not its parent folder; it starts null,
	 * so the first dialog opens at the chooser's default location.
	 */
	private File global_lastfiledirectory;
	
	/**
	 * Lowest selected row, written only when the selection is non-empty; it starts at 0 and is not
	 * reset when rows are removed, so every reader checks it against the list size first.
	 */
	private int colorPointsList_selectedIndex;
	/**
	 * Row i of the list model mirrors element i of this list after each call to
	 * updateColorPointsList.
	 */
	private LinkedList<ColorPoint> ref_colorPoints;


	private ButtonListener buttonListener;

	private JButton b_loadImage;
	
	private JButton b_addColorPoint;
	private JButton b_removeColorPoint;
	private JButton b_setSelectionColor, b_setCorrectionColor;
	
	private JButton b_export;

	private JList<String> li_lines;
	DefaultListModel<String> li_linesLM;

	private JCheckBox cb_showProcessed;
	private JCheckBox cb_showOverUnderExposure;
	
	private JLabel l_exportDecimal; 
	private JFormattedTextField tf_exportDecimal;

	private JComboBox cob_Presetlist;
	/**
	 * Replaced by the constructor argument; the combo box index doubles as an index into this
	 * array.
	 */
	String[] presets = { "default" };

	public ToolFrame(int psetx, int psety, int psetw, int pseth, String ptitle, Controller pcontroller,
			LinkedList<ColorPoint> pcolorPoints, String[] ppresets) {
		this.ref_controller = pcontroller;
		window = new JFrame(ptitle);
		window.setBounds(psetx, psety, psetw, pseth);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		contentPane = window.getContentPane();

		// With no layout manager, every component below needs explicit setBounds to appear.
		contentPane.setLayout(null);

		
		// The caller's list object itself is kept, so points added or removed here are visible to
		// the caller.
		ref_colorPoints = pcolorPoints;
		presets = ppresets;

		buttonListener = new ButtonListener();

		b_addColorPoint = new JButton("Add");
		b_addColorPoint.setBounds(10, 10, 100, 20);
		b_addColorPoint.addActionListener(buttonListener);
		contentPane.add(b_addColorPoint);

		b_removeColorPoint = new JButton("Remove");
		b_removeColorPoint.setBounds(10, 35, 100, 20);
		b_removeColorPoint.addActionListener(buttonListener);
		contentPane.add(b_removeColorPoint);

		li_linesLM = new DefaultListModel<String>();
		li_lines = new JList<String>(li_linesLM);
		li_lines.setBounds(10, 60, 180, 100);
		// A range of rows can be selected, but the selection listener keeps only its lowest index.
		li_lines.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		li_lines.setLayoutOrientation(JList.VERTICAL);
		li_lines.setSize(120, 150);
		contentPane.add(li_lines);

		ListSelectionModel li_linesSM = li_lines.getSelectionModel();
		li_linesSM.addListSelectionListener(new colorPointsListSelectionListener());


		JScrollPane li_lines_listScroller = new JScrollPane(li_lines);
		li_lines_listScroller.setBounds(20, 60, 170, 100);
		contentPane.add(li_lines_listScroller);

		// setSelectionColorButton
		b_setSelectionColor = new JButton("Neg. Color");
		b_setSelectionColor.setBounds(5, 170, 110, 20);
		b_setSelectionColor.addActionListener(buttonListener);
		contentPane.add(b_setSelectionColor);
		
		b_setCorrectionColor = new JButton("Pos. Color");
		b_setCorrectionColor.setBounds(120, 170, 110, 20);
		b_setCorrectionColor.addActionListener(buttonListener);
		contentPane.add(b_setCorrectionColor);
		

		b_loadImage = new JButton("Load Image");
		b_loadImage.setBounds(10, 250, 200, 20);
		b_loadImage.addActionListener(buttonListener);
		contentPane.add(b_loadImage);

		cb_showProcessed = new JCheckBox("show processed");
		cb_showProcessed.setBounds(10, 270, 150, 25);
		contentPane.add(cb_showProcessed);
		cb_showProcessed.setSelected(false);
		cb_showProcessed.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				System.out.println("cb_showProcessed=" + cb_showProcessed.isSelected());
				if (cb_showProcessed.isSelected()) {
					ref_controller.enableColorCorrection();
				} else {
					ref_controller.disableColorCorrection();
				}

			}
		});
		
		cb_showOverUnderExposure = new JCheckBox("show over/underexposure");
		cb_showOverUnderExposure.setBounds(10, 300, 300, 25);
		contentPane.add(cb_showOverUnderExposure);
		cb_showOverUnderExposure.setSelected(false);
		cb_showOverUnderExposure.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				System.out.println("cb_showOverUnderExposure=" + cb_showOverUnderExposure.isSelected());
				if (cb_showOverUnderExposure.isSelected()) {
					ref_controller.enableOverUnderExposureDisplay();
				} else {
					ref_controller.disableOverUnderExposureDisplay();
				}
				// After each exposure toggle, the current show-processed state is sent again, so
				// the controller always receives both settings, exposure first.
				if (cb_showProcessed.isSelected()) {
					ref_controller.enableColorCorrection();
				} else {
					ref_controller.disableColorCorrection();
				}
			}
		});
		
		l_exportDecimal=new JLabel("decimals:");
		l_exportDecimal.setBounds(30, 325, 80, 25);
		contentPane.add(l_exportDecimal);
		
		// Starts at 2; getExportDecimal parses the raw text rather than the formatter's value.
		tf_exportDecimal = new JFormattedTextField(NumberFormat.getNumberInstance());
		tf_exportDecimal.setValue(new Integer(2));
		tf_exportDecimal.setColumns(3);		
		tf_exportDecimal.setBounds(100, 325, 50, 25);
		contentPane.add(tf_exportDecimal);

		cob_Presetlist = new JComboBox(presets);
		// Needs at least one preset, because index 0 must exist; the action listener is attached
		// afterwards, so this initial selection does not call setPreset on the controller.
		cob_Presetlist.setSelectedIndex(0);
		cob_Presetlist.setBounds(5, 355, 100, 20);
		cob_Presetlist.addActionListener(buttonListener);
		contentPane.add(cob_Presetlist);

		b_export = new JButton("Export");
		b_export.setBounds(120, 355, 100, 20);
		b_export.addActionListener(buttonListener);
		contentPane.add(b_export);

		
		// Fills the rows before the window is shown; the controller is not called here because
		// show processed starts unchecked.
		updateColorPointsList();

		
		window.setVisible(true);
		
		

	}

	/**
	 * Shared by all buttons and the preset combo; each branch tests the event source, so exactly
	 * one branch runs per event.
	 */
	private class ButtonListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent event) {

			if (event.getSource() == b_loadImage) {
				System.out.println("b_loadImage");

				String filename = chooseFile(true);
				System.out.println("Selected:" + filename);
				if (filename != "") {
					ref_controller.loadAsCalibrationimage(filename);
				}

			}
			if (event.getSource() == b_addColorPoint) {
				System.out.println("b_addColorPoint");
				addColorPoint();
			}
			if (event.getSource() == b_removeColorPoint) {
				System.out.println("b_removeColorPoint");

				deleteSelectedColorPoint();
			}
			if (event.getSource() == b_setSelectionColor || event.getSource() == b_setCorrectionColor) {
				System.out.println("b_setSelectionColor");

				// Rejects a stale or unset index, for example index 3 after the list shrank to 3
				// points.
				if ((colorPointsList_selectedIndex < 0) || (colorPointsList_selectedIndex >= ref_colorPoints.size())) {
					System.out.println("no color point selected");
					return;
				}
				ColorPoint _currentColorPoint = ref_colorPoints.get(colorPointsList_selectedIndex);
				Color _color;
				if (event.getSource()==b_setSelectionColor) {
					// The dialog opens on the point's current color and returns null when
					// cancelled, which leaves the point unchanged.
					_color = JColorChooser.showDialog(null, "Color Chooser", _currentColorPoint.getSelectedColor());					
				} else {
					_color = JColorChooser.showDialog(null, "Color Chooser", _currentColorPoint.getCorrectedColor());
				}
				if (_color != null) {
					if (event.getSource()==b_setSelectionColor) {
						_currentColorPoint.setSelectedColor(_color);
					} else {
						_currentColorPoint.setCorrectedColor(_color);
					}
					// Rebuilds the rows so that the text of the edited point is refreshed from its
					// toString.
					updateColorPointsList();
				} else {
					System.out.println("no color selected");
				}
			}
			if (event.getSource() == b_export) {
				System.out.println("b_export");

				int _decimals = getExportDecimal();
				// Accepts 0 to 10 only; unparsable text comes back as -1 and is rejected here, as
				// is an input of 12.
				if ((_decimals >= 0) && (_decimals <= 10)) {
					String _filename = chooseFile(false);

					// A cancelled dialog returns an empty string, whose length 0 fails this check,
					// so nothing is exported.
					if (_filename.length() >= 3) {
						ref_controller.exportCurve(_filename, _decimals);
					} else {
						System.out.println("Cancelled");
					}
				} else {
					System.err.println("Decimals has to be a number from 0 to 10!");
				}

			}

			if (event.getSource() == cob_Presetlist) {
				int _selectedPreset = cob_Presetlist.getSelectedIndex();
				System.out.println("cob_Presetlist selected=" + _selectedPreset);
				// The selected index maps directly into presets, so the combo items and the array
				// must stay in the same order.
				ref_controller.setPreset(presets[_selectedPreset]);
			}

		}

	}


	private class colorPointsListSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {
			ListSelectionModel lsm = (ListSelectionModel) e.getSource();
			int firstIndex = e.getFirstIndex();
			int lastIndex = e.getLastIndex();
			boolean isAdjusting = e.getValueIsAdjusting();
			if (lsm.isSelectionEmpty()) {
				System.out.println("selection empty");
			} else {
				int minIndex = lsm.getMinSelectionIndex();
				int maxIndex = lsm.getMaxSelectionIndex();

				System.out.println("Selection min=" + minIndex + " max=" + maxIndex);
				// For a selection of rows 2 to 4, index 2 is stored, so the actions work on the
				// topmost selected row.
				colorPointsList_selectedIndex = minIndex;

			}

		}

	}


	public void updateColorPointsList() {

		// The rows are rebuilt from scratch; clearing empties the selection, and the listener then
		// leaves the stored index unchanged.
		li_linesLM.clear();

		for (int i = 0; i < ref_colorPoints.size(); i++) {
			ColorPoint cp = ref_colorPoints.get(i);
			li_linesLM.addElement(cp.toString());
		}

		// Only turns correction on, so the controller picks up the edited points; an unchecked box
		// sends nothing.
		if (cb_showProcessed.isSelected()) {
			ref_controller.enableColorCorrection();
		}
	}


	public void deleteSelectedColorPoint() {
		// An out-of-range index removes nothing, but the rows are still rebuilt.
		if ((colorPointsList_selectedIndex >= 0) && (colorPointsList_selectedIndex < ref_colorPoints.size())) {
			ref_colorPoints.remove(colorPointsList_selectedIndex);
			System.out.println("removed " + colorPointsList_selectedIndex);
		}
		updateColorPointsList();

	}


	public void addColorPoint() {
		ref_colorPoints.add(new ColorPoint());
		System.out.println("added");
		updateColorPointsList();

		// Selects the new last row, which fires the selection listener; with three existing
		// points, the new one is row 3 and becomes the stored index.
		li_lines.setSelectionInterval(ref_colorPoints.size() - 1, ref_colorPoints.size() - 1);

	}


	public int getExportDecimal() {
		int decimals = -1;
		try {
			// Text with a grouping separator, such as 1,000, makes parseInt throw, and the method
			// returns -1.
			decimals = Integer.parseInt(tf_exportDecimal.getText());

		} catch (Exception e) {
			return -1;
		}

		return decimals;
	}


	public void setPreset(String presetname) {
		// Finds the position with equals; a name that is not in the array gives -1, which clears
		// the combo selection.
		cob_Presetlist.setSelectedIndex(Arrays.asList(presets).indexOf(presetname));
	}

	
	
	
	public int getColorPointsList_selectedIndex() {
		return colorPointsList_selectedIndex;
	}


	public void setLastFileDirectory(File plfd) {
		global_lastfiledirectory = plfd;
		// The argument must not be null, because its path is printed right away.
		System.out.println("set global_lastfiledirectory=" + global_lastfiledirectory.getAbsolutePath());

	}

	
	public File getLastFileDirectory() {
		return global_lastfiledirectory;
		
	}
	
	
	/**
	 * 
	 * @param popen
	 *            if true-chose file to open, else chose file to save
	 * @return String with filename, empty when cancelled
	 */
	public String chooseFile(boolean popen) {
		// Starts at the remembered file and, on approval, stores the choice and triggers the
		// controller's saveConfig.
		return chooseFile(popen, global_lastfiledirectory, true);
	}

	
	/**
	 * Starts at the same remembered file but leaves it and the saved configuration untouched.
	 */
	public String chooseFileNoSave(boolean popen) {
		return chooseFile(popen, global_lastfiledirectory, false);
	}
	
	/**
	 * 
	 * @param popen
	 *            if true-chose file to open, else chose file to save
	 * @param directory
	 *            directory to open with filechooser, if null standard will be
	 *            shown
	 * @return String with filename, empty when cancelled
	 */
	private String chooseFile(boolean popen, File directory, boolean saveDirectory) {
		// Stays empty unless the dialog is approved, so cancel and error both return an empty
		// string.
		String filename = "";

		JFileChooser fc;
		if (directory != null) {
			fc = new JFileChooser(directory);
		} else {
			fc = new JFileChooser();
		}

		int state;
		if (popen) {
			state = fc.showOpenDialog(null);
		} else {
			state = fc.showSaveDialog(null);
		}

		if (state == JFileChooser.APPROVE_OPTION) {
			File file = fc.getSelectedFile();

			// store as last-file-opened

			if (saveDirectory) {
				// Stores the chosen file itself before saveConfig runs, so the controller's save
				// sees the new value.
				global_lastfiledirectory = file;
				System.out.println("global_lastfiledirectory=" + global_lastfiledirectory.getAbsolutePath());
				ref_controller.saveConfig();
			}

			filename = file.getAbsolutePath();
		}

		return filename;
	}

	
}
