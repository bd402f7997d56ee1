package melvotra.gui;

import static melvotra.Intl.intl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.stage.FileChooser;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.lang3.ArrayUtils;

import melvotra.io.FilenameManager;
import melvotra.util.TypedProp;
import melvotra.util.theUtil;

/**
 * A GUI manager for managing libraries of model objects.
 *
 * @param <T> The base type managed by this class
 */
public abstract class ALibraryDlg<T> extends guiDialog
{

  /**
   * Contains the list of objects that are in the current model, or else the selected library
   */
  protected JList<T> d_modelObjs, d_libObjs;
  /**
   * Load the list selection from the library to the model
   */
  protected JButton d_loadFromLibBtn;
  /**
   * Save the selected objects from the model to the library
   */
  protected JButton d_saveToLibBtn;
  /**
   * Load an entire library from disk
   */
  protected JButton d_chooseLibBtn;
  /**
   * Save the current library visible on the right to disk
   */
  protected JButton d_saveLibBtn;
  /**
   * Create a new library
   */
  protected JButton d_newLibBtn;
  /**
   * Delete the currently selected objects from the model
   */
  protected JButton d_deleteModelObjBtn;
  /**
   * Delete the currently selected objects from the library.
   * This button is disabled while the current library is read-only.
   */
  protected JButton d_deleteLibObjBtn;
  /**
   * Showing the current library name
   */
  protected guiLabel d_libLbl;
  /**
   * The overall panel that contains the stuff related to the currently 
   * loaded libary
   */
  protected guiPanel d_libPanel;
  protected JScrollPane d_libSP;
  protected JScrollPane d_currentObjsSP;
  protected boolean d_libUnsaved = false;
  protected String d_currentLib = "";

  /**
   * The containing application
   */
  protected final Application d_app;

  /**
   * 
   * @param titleKey re-translated with Intl
   */
  public ALibraryDlg(JFrame owner, Application app, String titleKey, 
    String extension)
  {
    super(owner, intl(titleKey), guiDialog.CLOSE);
    assert app != null;
    d_app = app;
    d_extension = extension;

    d_modelObjs = new JList<>(new DefaultListModel<>());
    d_libObjs = new JList<>(new DefaultListModel<>());
    d_currentObjsSP = new JScrollPane(d_modelObjs);
    d_libSP = new JScrollPane(d_libObjs);
    d_currentObjsSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    d_libSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

    d_currentObjsSP.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
    d_libSP.getViewport().setScrollMode(JViewport.BACKINGSTORE_SCROLL_MODE);
    Dimension listSize = new Dimension(170, 200);
    d_libSP.setPreferredSize(listSize);
    d_currentObjsSP.setPreferredSize(listSize);

    d_loadFromLibBtn = new JButton("<--");
    d_saveToLibBtn = new JButton("-->");

    d_chooseLibBtn = new JButton(intl("Load Library..."));
    d_saveLibBtn = new JButton(intl("Save Current Library..."));
    d_newLibBtn = new JButton(intl("Create New Library"));
    
    d_deleteModelObjBtn = new JButton(intl("Delete Selected Objects..."));
    d_deleteLibObjBtn = new JButton(intl("Delete Selected Objects..."));

    d_chooseLibBtn.addActionListener(new LoadLibraryAction());
    d_saveToLibBtn.addActionListener(new SaveToLibraryAction());
    d_loadFromLibBtn.addActionListener(new LoadFromLibraryAction());
    d_saveLibBtn.addActionListener(new SaveLibraryAction());
    d_newLibBtn.addActionListener(new CreateLibraryAction());

    // set up layout
    guiLabel currentSurfsL = new guiLabel(intl("Current Model"));
    d_libLbl = new guiLabel(intl("Library - \"untitled\""));
    Dimension libDim = d_libLbl.getPreferredSize();
    // The label is held to the list width so a long library name doesn't widen the panel; the full
    // path goes in the tooltip.
    libDim.width = listSize.width;
    d_libLbl.setPreferredSize(libDim);

    // Must run after the label, list scroll pane and library buttons exist, since the panel places
    // them. It runs inside this constructor, so an override sees subclass fields not yet
    // initialized.
    addLibPanel();

    int row = 0;
    guiPanel modelPanel = new guiPanel(new GridBagLayout());
    GridBagUtil.add(modelPanel, currentSurfsL, 0, row++, 1, 1, 
                0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(modelPanel, d_currentObjsSP, 0, row++, 1, 1, 
                0, 12, 6, 12, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
    GridBagUtil.add(modelPanel, d_deleteModelObjBtn, 0, row, 1, 1, 
    		0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);

    JPanel arrowPanel = new JPanel(new GridLayout(2,1,0,6));
    arrowPanel.add(d_loadFromLibBtn); 
    arrowPanel.add(d_saveToLibBtn); 

    guiPanel managePanel = new guiPanel(new GridBagLayout());
    GridBagUtil.add(managePanel, modelPanel, 0, 1, 1, 4,
                0, 0, 6, 0, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.WEST);
    GridBagUtil.add(managePanel, arrowPanel, 1, 1, 1, 4, 
                0, 0, 6, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(managePanel, d_libPanel, 2, 1, 1, 4,
                0, 0, 6, 0, GridBagConstraints.VERTICAL, 0.0, 1.0, GridBagConstraints.WEST);

    guiPanel mainPanel = getDialogPane();
    mainPanel.setLayout(new GridBagLayout());
    GridBagUtil.add(mainPanel, managePanel, 0, 2, 10, 1,
                0, 0, 6, 6, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);

    // Listeners
    ListSelectionListener updateSelAction = e ->  updateActions();
    d_modelObjs.addListSelectionListener(updateSelAction);
    d_libObjs.addListSelectionListener(updateSelAction);

    final DeleteModelObjectsAction deleteModelListener = new DeleteModelObjectsAction();
    final DeleteLibraryObjectsAction deleteLibListener = new DeleteLibraryObjectsAction();
    d_modelObjs.addKeyListener(deleteModelListener);
    d_libObjs.addKeyListener(deleteLibListener);
    d_deleteLibObjBtn.addActionListener(deleteLibListener);
    d_deleteModelObjBtn.addActionListener(deleteModelListener);

    ManagerRenderer renderer = new ManagerRenderer();
    d_modelObjs.setCellRenderer(renderer);
    d_libObjs.setCellRenderer(renderer);

    // Every transfer and delete button starts disabled; updateActions enables them once a
    // selection exists.
    d_saveToLibBtn.setEnabled(false);
    d_loadFromLibBtn.setEnabled(false);
    d_deleteModelObjBtn.setEnabled(false);
    d_deleteLibObjBtn.setEnabled(false);
  }

  /**
   * Adds a panel with the necessary UI elements to manage the library.
   * Overridable function.
   */
  protected void addLibPanel()
  {
    // Other methods use the combo box, so an override of addLibPanel must create it as well.
    d_predefinedCb = new guiComboBox<>();
    d_predefinedCb.addItemListener(this :: listenToCbChanges);

    int row = 0;
    d_libPanel = new guiPanel(new GridBagLayout());
    GridBagUtil.add(d_libPanel, d_libLbl, 0, row++, 1, 1, 
                0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(d_libPanel, d_predefinedCb, 0, row++, 1, 1, 
                0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(d_libPanel, d_libSP, 0, row++, 1, 1, 
                0, 12, 6, 12, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
    GridBagUtil.add(d_libPanel, d_newLibBtn, 0, row++, 1, 1, 
                0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(d_libPanel, d_chooseLibBtn, 0, row++, 1, 1, 
                0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(d_libPanel, d_saveLibBtn, 0, row++, 1, 1, 
                0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
    GridBagUtil.add(d_libPanel, d_deleteLibObjBtn, 0, row, 1, 1, 
    		0, 12, 6, 12, GridBagConstraints.HORIZONTAL, 1.0, 0.0, GridBagConstraints.WEST);
  }

  protected void updateActions()
  {
    // A library whose name does not end with the extension counts as read-only, so objects can't
    // be deleted from it or saved into it.
    boolean readOnly = !d_currentLib.endsWith(d_extension);
    boolean modSel = !d_modelObjs.isSelectionEmpty();
    boolean libSel = !d_libObjs.isSelectionEmpty();
    d_deleteLibObjBtn.setEnabled(libSel && !readOnly);
    d_loadFromLibBtn.setEnabled(libSel);
    d_deleteModelObjBtn.setEnabled(modSel);
    d_saveToLibBtn.setEnabled(modSel && !readOnly);
  }

  @Override
  public void setVisible(boolean visible)
  {
    // Only hiding can be vetoed, when the user cancels the save prompt or the save fails; showing
    // always proceeds.
    if (!visible && !checkSaveNewLib())
    {
      return;
    }
    super.setVisible(visible);
  }

  public class LoadLibraryAction implements ActionListener
  {

    @Override
    public void actionPerformed(ActionEvent evt)
    {
      if (loadLibraryModel())
      {
        loadLibraryUI();
      }
    }
  }

  protected void loadLibraryUI()
  {
    loadList(getLibModel(), d_libObjs, d_class);
    setListening(false);
    // getParent() is null for a bare file name, which never equals the predefined path, so such a
    // library shows as Custom. Listening is off so this selection doesn't trigger a reload.
    if (!getPredefinedPath().equals(new File(d_currentLib).getParent()))
      d_predefinedCb.setSelectedItem(CUSTOM_LIB);
    setListening(true);
    d_libUnsaved = false;
  }

  /**
   * If the current library has unsaved changes, the user is asked whether to save the 
   * library first.
   * 
   * @return false if the user cancels the dialog as well as in all the situations 
   * described for {@link #saveLibrary()} 
   */
  protected boolean checkSaveNewLib()
  {
    if (d_libUnsaved)
    {
      int selection = JOptionPane.showConfirmDialog(this, 
          intl("The current library has not been saved.  Would you like to do so now?"), 
          intl("Save New Library") + "?", JOptionPane.YES_NO_CANCEL_OPTION);
      // OK_OPTION has the same value as YES_OPTION, so this is the Yes answer. Answering No falls
      // through and discards the changes.
      if (selection == JOptionPane.OK_OPTION)
      {
        // If saving fails or is cancelled, this returns false and the caller aborts its action.
        return saveLibrary();
      }
      else if (selection == JOptionPane.CANCEL_OPTION || selection == JOptionPane.CLOSED_OPTION)
      {
        return false;
      }
    }
    return true;
  }

  public class SaveToLibraryAction implements ActionListener
  {

    @Override
    public void actionPerformed(ActionEvent evt)
    {
      saveToLibrary();
    }
  }

  public class LoadFromLibraryAction implements ActionListener
  {

    @Override
    public void actionPerformed(ActionEvent evt)
    {
      loadFromLibrary();
    }
  }

  /**
   * Saves the current library by calling {@link #saveLibrary}.
   */
  public class SaveLibraryAction implements ActionListener
  {

    @Override
    public void actionPerformed(ActionEvent evt)
    {
      saveLibrary();
    }
  }

  public class CreateLibraryAction implements ActionListener
  {

    @Override
    public void actionPerformed(ActionEvent evt)
    {
      createLibrary();
    }
  }

  protected void createLibrary()
  {
    if (!checkSaveNewLib())
    {
      return;
    }
    // set flag that indicates a new library is being created
    resetLibModel();
    // Marking the new library unsaved makes closing or switching libraries prompt to save it
    // first.
    d_libUnsaved = true;
    // Without this, selecting Custom inside setCurrentLibrary would load the last custom library
    // over the new empty model.
    setListening(false);
    // The placeholder has the library extension, so it is writable. It doesn't exist on disk, so
    // it is never recorded in the preferences.
    setCurrentLibrary(String.format("untitled.%s", d_extension), false);
    setListening(true);
    loadList(getLibModel(), d_libObjs, d_class);
  }

  public class ManagerRenderer extends DefaultListCellRenderer
  {

  
    private static final long serialVersionUID = -7049889130747457100L;

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
    {
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      decorateCells(this, list, value, index, isSelected, cellHasFocus);
      return this;
    }

  }
  

  public class DeleteModelObjectsAction extends KeyAdapter implements ActionListener
  {
    @Override
    public void actionPerformed(ActionEvent evt)
    {
      deleteModObjs();
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
      // Delete does the same as the delete button; other keys are passed on.
      if (e.getKeyCode() == KeyEvent.VK_DELETE)
      {
        deleteModObjs();
        return;
      }
      super.keyReleased(e);
    }
  }


  public class DeleteLibraryObjectsAction extends KeyAdapter implements ActionListener
  {

    @Override
    public void actionPerformed(ActionEvent evt)
    {
      deleteLibObjs();
    }

    @Override
    public void keyReleased(KeyEvent e)
    {
      if (e.getKeyCode() == KeyEvent.VK_DELETE)
      {
        deleteLibObjs();
        return;
      }
      super.keyReleased(e);
    }
  }


  protected void loadList(Collection<? extends T> from, JList<T> to, Class<T> tClass)
  {
    // setListData replaces the list's model with a snapshot array, so later changes to
    // getLibModel() appear only after another loadList.
    to.setListData(theUtil.toArray(from, tClass));
  }

  /**
   * Loads the predefined libraries and then the last used (or default) library.
   * 
   * @param lastLib preference holding the last loaded library
   * @param lastDir preference holding the last used library directory
   * @param clazz the type of the managed objects
   */
  protected void init(TypedProp<String> lastLib, TypedProp<String> lastDir, Class<T> clazz)
  {
    d_lastLib = lastLib;
    d_lastDir = lastDir;
    d_class = clazz;
    // The combo box is filled before any library loads, so setCurrentLibrary can select a
    // predefined entry by name.
    beginWaitCursor();
    loadPredefinedLibraries();
    endWaitCursor();

    // there is a preference tracking which library to load
    // we also have a default value
    List<String> libsToTry = new ArrayList<>();
    String lastLibDef = d_lastLib.defVal;
    String lastLibVal = d_app.getPrefs().get(d_lastLib);
    // and the list contains the last used lib as well as the default as a fall-back option
    
    if (lastLibVal != null && isValidExt(lastLibVal))
    {
      libsToTry.add(lastLibVal);
    }
    
    if (lastLibDef != null && isValidExt(lastLibDef))
    {
      libsToTry.add(d_lastLib.defVal);
    }
    for (String lib : libsToTry)
    {
      // Loaded with listening off, so the combo selection made while loading doesn't start a
      // second load.
      if (loadLibraryFileNoListening(lib, false))
      {
        loadLibraryUI();
        return;
      }
    }
    // Reached when neither candidate loads, leaving an empty untitled library.
    resetSelection();
  }

  protected void setCurrentLibrary(String lib, boolean predefined)
  {
    d_currentLib = lib;
    File f = new File(d_currentLib);
    // A predefined library is always read-only. Any other is read-only when the part from
    // splitFilename, lowercased, differs from the extension.
    boolean readOnly =  predefined ||  !FilenameManager.splitFilename(lib)[1].toLowerCase().equals(d_extension); 
    // Only non-predefined read-only libraries get the notice; predefined ones are read-only
    // without a message.
    if (readOnly && !predefined)
    {
      JOptionPane.showMessageDialog(getParent(),
          String.format(intl("Library %s is open for reading only."), f.getName()),
          intl("Read-only Access"), JOptionPane.INFORMATION_MESSAGE);
    }
    String libLabel = String.format(intl("Library: ...%s"), f.getName());
    String fullLabel = String.format(intl("Library: %s"), f.getAbsolutePath());
    d_libLbl.setText(libLabel);
    d_libLbl.setToolTipText(fullLabel);
    if (predefined)
    {
      d_predefinedCb.setSelectedItem(f.getName());
    }
    else
    {
      d_predefinedCb.setSelectedItem(CUSTOM_LIB);
      // Only existing files are remembered, so an unsaved untitled library never becomes the "last
      // library".
      if (f.exists())
      {
        d_app.getPrefs().set(d_lastLib, lib);
        d_app.getPrefs().set(d_lastDir, f.getParent());
      }
    }
  }
  
  /**
   * Entry point for deserializing a model
   * @return true if the library could be read
   */
  public boolean loadLibraryModelFromFile(String filename, boolean showWarnings)
  {
    // Only a null result means failure; an empty list is a successfully read, empty library.
    return deserialize(filename, showWarnings) != null;
  }

  protected boolean loadLibraryModel()
  {
    if (!checkSaveNewLib())
    {
      return false;
    }
    // open library file
    guiJFXFileChooser chooser = new guiJFXFileChooser(null, d_app.getPrefs().get(d_lastDir), null, false, false,
        true, getFileFilter());
    File f = chooser.showOpenDialog();
    // Null means the chooser was dismissed; the current library is left as it was.
    if (f == null)
    {
      return false;
    }
    else if (loadLibraryModelFromFile(f.getAbsolutePath(), true))
    {
      // The library counts as predefined only when its parent path string exactly equals
      // getPredefinedPath(). A null parent counts as not predefined.
      boolean predefined = f.getParent() != null ? f.getParent().equals(getPredefinedPath()) : false;
    	setCurrentLibrary(f.getAbsolutePath(), predefined);
      return true;
    }
    else
    {
      JOptionPane.showMessageDialog(this,
          String.format(intl("The file \"%s\" could not be read."), f.getAbsolutePath()));
      return false;
    }
  }

  // ******************* Library selection section **********************//

  /**
   * When false, changes in the predefined library dropdown are ignored.
   */
  private boolean d_cbListenerListening = true;
  private TypedProp<String> d_lastLib;
  private TypedProp<String> d_lastDir;
  private Class<T> d_class;
  private guiComboBox<String> d_predefinedCb;
  private final String d_extension;


  private void setListening(boolean listening)
  {
    d_cbListenerListening = listening;
  }

  /**
   * Saves the current library model. 
   *  
   * @return false if the library was not saved
   */
  protected boolean saveLibrary()
  {
    File newLibFile = serialize(getLibModel());
    if (newLibFile == null)
    {
      return false;
    }
    boolean predefined = newLibFile.getParent() != null ? newLibFile.getParent().equals(getPredefinedPath()) : false;
    if (!predefined)
    {
      // Saving into the predefined directory leaves the remembered directory unchanged.
      d_app.getPrefs().set(d_lastDir, newLibFile.getParent());

    }
    setCurrentLibrary(newLibFile.getAbsolutePath(), predefined);
    // Cleared only after a successful save.
    d_libUnsaved = false;
    return true;
  }

  private void listenToCbChanges(ItemEvent e)
  {
    // Only SELECTED is handled; the matching DESELECTED event for the previous item is ignored, so
    // each change is processed once.
    if (e.getStateChange() == ItemEvent.SELECTED)
    {
      Runnable handleSelection = new Runnable()
      {
        // Snapshot the flag when the selection event fires, not when run() executes. Code that
        // sets the selection with listening off turns it back on before this deferred task runs,
        // so reading the field later would treat those programmatic selections as user choices.
        final boolean isListening = d_cbListenerListening;

        @Override
        public void run()
        {
          d_app.beginWaitCursor();
          String item = (String) e.getItem();
          // Programmatic selections still reach updateActions below, because the read-only state
          // may have changed.
          if (isListening)
          {
            if (checkSaveNewLib())
            {
              // The Custom entry reloads the last library recorded in the preferences. If none is
              // recorded, its extension is not accepted, or it fails to load, the dialog falls
              // back to an empty untitled library.
              if (Objects.equals(item, CUSTOM_LIB))
              {
                // see if we can fetch the last loaded custom lib
                String curLib = d_app.getPrefs().get(d_lastLib);
                boolean canLoad = curLib != null && !curLib.equals(getPredefinedPath()) &&
                    isValidExt(curLib);
                if (!canLoad || !loadLibraryFileNoListening(curLib, false))
                {
                  resetSelection();
                }
                else
                {
                  loadList(getLibModel(), d_libObjs, d_class);
                }
              }
              else
              { // a predefined library was selected
                // A predefined name is tried first in the predefined directory, then under the
                // same file name in the app data directory.
                String filePath = new File(getPredefinedPath(), item).getPath();
                if (!loadLibraryFileNoListening(filePath, true))
                {
                  // try to load it from app data
                  filePath = new File(getAppDataPath(), item).getPath();
                  if (!loadLibraryFileNoListening(filePath, true))
                  {
                    resetSelection();
                  }
                  else
                  {
                    loadList(getLibModel(), d_libObjs, d_class);
                  }
                }
                else
                {
                  loadList(getLibModel(), d_libObjs, d_class);
                }
              }
              // Cleared on success and on reset alike, since either a file or an empty model has
              // replaced the unsaved one.
              d_libUnsaved = false;
            }
            else
            {
              // The user cancelled the save prompt. Put the box back on Custom without triggering
              // a reload, and keep the model marked unsaved.
              setListening(false);
              d_predefinedCb.setSelectedItem(CUSTOM_LIB);
              d_libUnsaved = true;
              setListening(true);
            }
          }
          updateActions();
          d_app.endWaitCursor();
        }
      };
      // Deferred to the event queue, so the load and any save prompt run after the combo box has
      // finished its own selection change.
      EventQueue.invokeLater(handleSelection);
    }
  }

  private boolean loadLibraryFileNoListening(String filename, boolean predefined)
  {
    setListening(false);
    boolean loaded = loadLibraryFile(filename, predefined);
    setListening(true);
    return loaded;
  }

  /**
   * Always return false if the file could not be loaded.
   */
  private boolean loadLibraryFile(String filename, boolean predefined)
  {
    // The wait cursor is ended on every path, including exceptions. On failure the current library
    // is left unchanged.
    try
    {
      beginWaitCursor();
      if (!loadLibraryModelFromFile(filename, true))
      {
        return false;
      }
      setCurrentLibrary(filename, predefined);
      return true;
    } finally
    {
      endWaitCursor();
    }
  }

  /**
   * Resets the library model to an empty one and clears the current library.  This also loads 
   * the list.
   */
  private void resetSelection()
  {
    // Listening stays off throughout, so selecting Custom here doesn't try to reload the last
    // custom library.
    setListening(false);
    d_predefinedCb.setSelectedItem(CUSTOM_LIB);
    resetLibModel();
    loadList(getLibModel(), d_libObjs, d_class);
    setCurrentLibrary(String.format("untitled.%s", d_extension), false);
    setListening(true);
  }
  
  // **************** Helper file stuff ****************// 

  private void loadPredefinedLibraries()
  {
    // listFiles returns null when the directory is missing or unreadable. addAll with a null first
    // array yields a copy of the empty array, so only Custom is offered.
    File[] potentialFiles = ArrayUtils.addAll(new File(getPredefinedPath())
        .listFiles(s -> s.getName().endsWith(d_extension)), new File[0]);
    Consumer<File[]> processFiles = files -> 
    {
      if (files == null)
      {
        return;
      }
      for (File f : files)
      {
        // isFile() excludes directories whose names end with the extension.
        if (f.isFile() && f.getName().endsWith(d_extension))
        {
          d_predefinedCb.add(f.getName());
        }
      }
    };
    processFiles.accept(potentialFiles);
    // Custom is always the last entry.
    d_predefinedCb.add(CUSTOM_LIB);
    d_libUnsaved = false;
  }

  /**
   * Return true if the file matches at least one of the extensions of the file filter.<br>
   * Does not verify the existence of the file.
   */
  private boolean isValidExt(String filename)
  {
    // A pattern such as "*.xyz" is trimmed to ".xyz" and matched as a case-sensitive suffix; a
    // pattern without "*." is used as is.
    return Arrays.stream(getFileFilter()).anyMatch(f -> f.getExtensions().stream().anyMatch(
        ext -> 
        {
          ext = ext.startsWith("*.") ? ext.substring(1) : ext;
          return filename.endsWith(ext);
        }));
  }
  
  // Custom text for libs in UI
  protected final static String CUSTOM_LIB = intl("Custom");

  // *********************** Overridable methods ****************************//

  /**
   * The backing model used whenever a library is loaded.
   */
  protected abstract List<T> getLibModel();
  
  /**
   * Simply sets the library model to an empty one.
   */
  protected abstract void resetLibModel();

  /**
   * Format the objects in the library for prettier printing
   */
  protected abstract void decorateCells(ManagerRenderer render, JList list, Object value, 
                                        int index,  boolean isSelected,  boolean cellHasFocus);
  protected abstract void loadFromLibrary();
  protected abstract void saveToLibrary();
  protected abstract void deleteModObjs();
  protected abstract void deleteLibObjs();
  protected abstract List<T> deserialize(String filename, boolean showWarnings);
  
  protected abstract File serialize(List<T> model);
  protected abstract Mediator getDomain();
  
  protected abstract FileChooser.ExtensionFilter[] getFileFilter();

  protected abstract String getPredefinedPath();
  protected abstract String getAppDataPath();

}
