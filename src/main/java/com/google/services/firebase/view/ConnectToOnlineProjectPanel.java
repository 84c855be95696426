/*
 * Builds a Swing form where a signed-in user either names a new online project or picks one from a
 * list of existing ones, then chooses a country and sees data-sharing and terms copy. The
 * constructor throws unless the login reports a connected active user. It then stacks the rows top
 * to bottom, starts in create mode, and wires the two radio buttons to enableCreateProjectMode
 * only at the end. Mode switches and list selection both run updateCountryDisplay and
 * updateProjectSharingDisplay, which show or hide the country row and swap between the
 * data-sharing checkbox and the small print. Callers read the result through doValidate and the
 * getters, and the getters throw when asked for the other mode's value.
 */
package com.google.services.firebase.view;

import com.android.tools.idea.assistant.view.UIUtils;
import com.google.api.client.util.Lists;
import com.google.gct.login.GoogleLogin;
import com.google.services.firebase.DataSharingSetting;
import com.google.services.firebase.FirebaseBundle;
import com.google.services.firebase.config.FirebaseConfig;
import com.google.services.firebase.mobilesdk.CountryConstants;
import com.google.services.firebase.mobilesdk.MobileSdkUtil;
import com.google.services.firebase.mobilesdk.OnlineProject;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.ui.VerticalFlowLayout;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBPanel;
import com.intellij.ui.components.JBRadioButton;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.components.panels.HorizontalLayout;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListDataListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Panel to model the logic for the first state of our Android Studio Console for connecting a
 * Firebase project with the current open Android Studio Project.
 */
public class ConnectToOnlineProjectPanel extends JBPanel {
  /**
   * Pixel padding used as the top and bottom empty border on most rows; MAX_COPY_WIDTH is the CSS
   * width given to every block of HTML copy.
   */
  private static final int PAD = 10;
  private static final int MAX_COPY_WIDTH = 500;

  private JBRadioButton myExistingProjectSelector;
  private JBRadioButton myCreateNewProjectSelector;

  private JBLabel myProjectCountryLabel;
  private JBList myExistingProjectSelectList;
  private JFormattedTextField myCreateProjectName;

  private GoogleLogin myGoogleLogin;
  /**
   * Starts true to match the create radio button selected in the constructor.
   * enableCreateProjectMode keeps it in step with the buttons, and the getters and doValidate
   * branch on it.
   */
  private boolean myCreateMode = true;
  private Module myAndroidModule;
  private ComboBox myProjectCountry;
  private JPanel myDataSharingSmallPrintPanel;
  private JPanel myDataSharingCheckboxPanel;
  private JBCheckBox myProjectDataSharingSetting;
  private FirebaseConfig myFirebaseConfig;
  /**
   * Notified only after logOut(true) reports success, each with the sign-out link's event.
   */
  private List<ActionListener> signOutListeners;
  /**
   * Static, so it is shared by every panel and read by the static renderer. Each constructor
   * overwrites it, so the value from the most recently built panel sets the column padding for
   * every list that is rendered.
   */
  private static int myAppsDisplayOffset = 0;

  /**
   * Create a console panel with logged in account information display and project status.
   * @param androidModule to connect.
   * @param firebaseConfig project configuration to help create the Firebase project.
   * @param existingProjects to show for connection.
   * @param tosUrl terms of service link to show; null shows no terms of service copy.
   */
  public ConnectToOnlineProjectPanel(
      @NotNull Module androidModule,
      @NotNull FirebaseConfig firebaseConfig,
      @NotNull Collection<OnlineProject> existingProjects,
      @Nullable URL tosUrl) throws IllegalStateException {
    // Uses the shared GoogleLogin instance. The package-private constructor below takes the login
    // as a parameter instead.
    this(GoogleLogin.getInstance(), androidModule, firebaseConfig, existingProjects, tosUrl);
  }

  ConnectToOnlineProjectPanel(
    @NotNull GoogleLogin googleLogin,
    @NotNull Module androidModule,
    @NotNull FirebaseConfig firebaseConfig,
    @NotNull Collection<OnlineProject> existingProjects,
    @Nullable URL tosUrl) throws IllegalStateException {
    super();
    setName(FirebaseBundle.message("ui.connect.input.panel.title"));
    // This check runs before any field is set, so a signed-out login yields an exception rather
    // than a panel; the email label below relies on a signed-in user.
    if (!googleLogin.isConnected() || googleLogin.getActiveUser() == null) {
      throw new IllegalStateException(FirebaseBundle.message("firebaseService.userError.googleSignInRequired"));
    }
    signOutListeners = new ArrayList<>();
    myGoogleLogin = googleLogin;
    myAndroidModule = androidModule;
    myFirebaseConfig = firebaseConfig;
    Project project = androidModule.getProject();
    // The default name for a new project is derived from the IDE project's name by
    // MobileSdkUtil.getValidProjectName.
    String projectName = MobileSdkUtil.getValidProjectName(project.getName());

    // Top-aligned with no gaps; each row is stretched to the panel's width but keeps its preferred
    // height.
    setLayout(new VerticalFlowLayout(0, 0, 0, true, false));
    // Both radio buttons join this one group, so selecting either deselects the other.
    ButtonGroup group = new ButtonGroup();

    JBPanel createLine = new JBPanel();
    createLine.setLayout(new BoxLayout(createLine, BoxLayout.X_AXIS));
    createLine.setAlignmentX(Component.LEFT_ALIGNMENT);
    add(createLine);
    createLine.setBorder(
            BorderFactory.createEmptyBorder(PAD, FirebaseDialog.SIDE_INSET, PAD, FirebaseDialog.SIDE_INSET));
    myCreateNewProjectSelector = new JBRadioButton(FirebaseBundle.message("ui.connect.input.panel.label.create.new.project.selector"));
    group.add(myCreateNewProjectSelector);
    createLine.add(myCreateNewProjectSelector);

    String standardBG = UIUtils.getCssColor(UIUtils.getAsStandardBackgroundColor());
    // Indent that lines the name field and project list up with the radio button text: text gap
    // plus icon width plus side inset plus 8. For example, a gap of 4, an icon of 16 and an inset
    // of 20 start the fields 48 pixels in.
    int contentOffset = myCreateNewProjectSelector.getIconTextGap()
                        + UIUtil.getRadioButtonIcon().getIconWidth()
                        + FirebaseDialog.SIDE_INSET
                        + 8;

    JEditorPane whatsThisLink = new JEditorPane();
    String link = FirebaseBundle.message("ui.connect.input.panel.action.buttons.more.info");
    UIUtils.setHtml(whatsThisLink, link, "body { background-color: " + standardBG + "; margin: 0px 20px 0 5px; }");
    // Caps the height at one line of text so the X-axis BoxLayout cannot stretch the pane
    // vertically, while the width stays unbounded.
    whatsThisLink.setMaximumSize(new Dimension(Integer.MAX_VALUE, whatsThisLink.getFontMetrics(whatsThisLink.getFont()).getHeight()));
    createLine.add(whatsThisLink);

    // The glue takes up the spare width, pushing the sign-in label and sign-out link to the right
    // edge.
    createLine.add(Box.createHorizontalGlue());

    JBLabel signinState = new JBLabel("<html>" + FirebaseBundle.message("ui.connect.input.panel.label.signed.in", googleLogin.getEmail() + "</html>"));
    signinState.setForeground(UIUtils.getSecondaryColor());
    signinState.setAlignmentX(Component.RIGHT_ALIGNMENT);
    createLine.add(signinState);

    LinkButton mySignOutButton = new LinkButton(FirebaseBundle.message("ui.connect.input.panel.action.buttons.sign.out"));
    mySignOutButton.setFont(mySignOutButton.getFont().deriveFont(11f));
    mySignOutButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
    createLine.add(mySignOutButton);
    // A declined or failed logOut returns false, which leaves the panel as it is and notifies no
    // listener.
    mySignOutButton.addActionListener((e) -> {
      if(myGoogleLogin.logOut(true)) {
        signOutListeners.forEach((listener) -> listener.actionPerformed(e));
      }
    });

    JPanel projectNameWrapper = new JPanel(new BorderLayout(0, 0));
    projectNameWrapper.setBorder(
            BorderFactory.createEmptyBorder(0, contentOffset, PAD,
                                            FirebaseDialog.SIDE_INSET));
    myCreateProjectName = new JFormattedTextField();
    myCreateProjectName.setText(projectName);
    // Swing runs the verifier when focus tries to leave the field. It colours the text with the
    // success or failure colour, and a false result keeps focus in the field.
    myCreateProjectName.setInputVerifier(new ProjectNameInputVerifier());
    projectNameWrapper.add(myCreateProjectName);
    projectNameWrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
    add(projectNameWrapper);

    JPanel existingProjectWrapper = new JPanel(new BorderLayout(0, 0));
    existingProjectWrapper.setBorder(
            BorderFactory
                    .createEmptyBorder(PAD, FirebaseDialog.SIDE_INSET, PAD, FirebaseDialog.SIDE_INSET));
    myExistingProjectSelector =
            new JBRadioButton(FirebaseBundle.message("ui.connect.input.panel.label.choose.existing.project.selector"));
    group.add(myExistingProjectSelector);
    // Create mode is the initial selection, matching myCreateMode's starting value of true.
    myCreateNewProjectSelector.setSelected(true);
    existingProjectWrapper.add(myExistingProjectSelector);
    existingProjectWrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
    add(existingProjectWrapper);

    // Project list
    myAppsDisplayOffset = existingProjects.stream().map(OnlineProject::getDisplayName)
            .map(String::length).max(Integer::compare).orElse(0) + 5;

    JPanel existingProjectListWrapper = new JPanel(new BorderLayout(0, 0));
    existingProjectListWrapper
            .setBorder(BorderFactory.createEmptyBorder(0, contentOffset, PAD, FirebaseDialog.SIDE_INSET));
    existingProjectListWrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
    // The model copies the collection once, here; the list never changes after construction.
    myExistingProjectSelectList = new JBList(new OnlineProjectModel(existingProjects));
    myExistingProjectSelectList.setCellRenderer(new OnlineProjectRenderer());
    // Shown in place of rows when the collection passed in was empty.
    myExistingProjectSelectList
            .setEmptyText(FirebaseBundle.message("ui.connect.input.panel.validation.project.not.selected"));
    // Both display rules depend on the selected project's migration and sharing flags, so every
    // selection change refreshes them.
    myExistingProjectSelectList.addListSelectionListener((e) -> {
      updateCountryDisplay();
      updateProjectSharingDisplay();
    });
    existingProjectListWrapper.add(new JBScrollPane(myExistingProjectSelectList));
    add(existingProjectListWrapper);

    JBPanel countryLine = new JBPanel();
    countryLine.setLayout(new BoxLayout(countryLine, BoxLayout.X_AXIS));
    add(countryLine);
    countryLine.setBorder(
            BorderFactory.createEmptyBorder(PAD, FirebaseDialog.SIDE_INSET, PAD, FirebaseDialog.SIDE_INSET));
    myProjectCountryLabel = new JBLabel(FirebaseBundle.message("ui.connect.input.panel.label.country"));
    countryLine.add(myProjectCountryLabel);

    JEditorPane whyCountryLink = new JEditorPane();
    String linkCountry = FirebaseBundle.message("ui.connect.input.panel.label.country.moreInfo");
    UIUtils.setHtml(whyCountryLink, linkCountry, "body { background-color: " + standardBG + "; margin: 0 0 0 13px; }");
    whyCountryLink.setMaximumSize(new Dimension(Integer.MAX_VALUE, whyCountryLink.getFontMetrics(whyCountryLink.getFont()).getHeight()));
    countryLine.add(whyCountryLink);

    JPanel countryWrapper = new JPanel(new BorderLayout(0, 0));
    countryWrapper.setBorder(
            BorderFactory.createEmptyBorder(0, FirebaseDialog.SIDE_INSET, PAD, FirebaseDialog.SIDE_INSET));
    // Built by the same static helper other callers use, so the preselected country follows the
    // same region lookup everywhere.
    myProjectCountry = createCountryComboBox();
    countryWrapper.add(myProjectCountry);
    countryWrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
    add(countryWrapper);

    // The checkbox panel and the small print panel are alternatives: updateProjectSharingDisplay
    // makes exactly one of them visible.
    myDataSharingCheckboxPanel = new JPanel(new VerticalFlowLayout(0, 0));
    myDataSharingCheckboxPanel.setBorder(
            BorderFactory.createEmptyBorder(PAD, FirebaseDialog.SIDE_INSET, PAD, FirebaseDialog.SIDE_INSET));

    JPanel subPanel = new JPanel(new HorizontalLayout(0, 0));
    myProjectDataSharingSetting = new JBCheckBox();
    myProjectDataSharingSetting.setEnabled(true);
    JEditorPane checkboxLabel = new JEditorPane();
    UIUtils.setHtml(checkboxLabel, FirebaseBundle.message("ui.connect.dialog.dataSharing"), "body { " +
            "background-color: " + standardBG +
            "; padding-top: 15px; " +
            "font-size: 11px" +
            "; color: " + UIUtils.getCssColor(UIUtils.getSecondaryColor()) +
            "; width: " + MAX_COPY_WIDTH + "px; }");
    // A one-pixel top border in the separator colour draws a rule above the copy.
    checkboxLabel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIUtils.getSeparatorColor()));
    checkboxLabel.setOpaque(true);
    checkboxLabel.setBackground(UIUtils.getAsStandardBackgroundColor());
    subPanel.add(myProjectDataSharingSetting);
    subPanel.add(checkboxLabel);

    myDataSharingCheckboxPanel.add(subPanel);
    myDataSharingCheckboxPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    add(myDataSharingCheckboxPanel);

    myDataSharingSmallPrintPanel = new JPanel(new VerticalFlowLayout(0, 0));
    myDataSharingSmallPrintPanel.setBorder(
            BorderFactory.createEmptyBorder(PAD, FirebaseDialog.SIDE_INSET, PAD, FirebaseDialog.SIDE_INSET));
    myDataSharingSmallPrintPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    JEditorPane smallPrint = new JEditorPane();
    myDataSharingSmallPrintPanel.add(smallPrint);
    UIUtils.setHtml(smallPrint, FirebaseBundle.message("ui.connect.dialog.smallPrint"), "body { " +
            "background-color: " + standardBG +
            "; padding-top: 15px; " +
            "font-size: 11px" +
            "; color: " + UIUtils.getCssColor(UIUtils.getSecondaryColor()) +
            "; width: " + MAX_COPY_WIDTH + "px; }");
    smallPrint.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIUtils.getSeparatorColor()));
    smallPrint.setOpaque(true);
    smallPrint.setBackground(UIUtils.getAsStandardBackgroundColor());
    add(myDataSharingSmallPrintPanel);

    // The terms row exists only when a URL is given. Its CSS gives elements of class important the
    // panel's foreground colour, so they stand out from the secondary-colour text.
    if (tosUrl != null) {
      JPanel tosWrapper = new JPanel(new VerticalFlowLayout(0, 0));
      tosWrapper.setBorder(
              BorderFactory.createEmptyBorder(0, FirebaseDialog.SIDE_INSET, PAD, FirebaseDialog.SIDE_INSET));
      tosWrapper.setAlignmentX(Component.LEFT_ALIGNMENT);
      JEditorPane tos = new JEditorPane();
      tosWrapper.add(tos);
      UIUtils
              .setHtml(tos, FirebaseBundle.message("ui.tosCopy", tosUrl.toString()), "body { " +
                      "background-color: " + standardBG +
                      "; width: " + MAX_COPY_WIDTH + "px; " +
                      "padding-top: 10px; " +
                      "font-size: 11px" +
                      "; color: " + UIUtils.getCssColor(UIUtils.getSecondaryColor()) +
                      "; } " +
                      ".important { " +
                      "color: " + UIUtils.getCssColor(tosWrapper.getForeground()) +
                      " }");
      tos.setOpaque(true);
      tos.setBackground(UIUtils.getAsStandardBackgroundColor());
      add(tosWrapper);
    }

    // Must run after every component exists, because it sets the field and list enabled states and
    // the initial visibility of the country and sharing rows.
    enableCreateProjectMode(true);

    // A null token or an IOException only shows an error balloon. The constructor still finishes
    // and returns a usable panel.
    try {
      if (myGoogleLogin.fetchOAuth2Token() == null) {
        FirebaseUiUtils.showTrackedErrorBalloon(
          project, null, "firebaseService.internalError.couldNotVerifySignIn");
      }
    } catch (IOException exception) {
      FirebaseUiUtils.showTrackedErrorBalloon(
        project, exception, "firebaseService.internalError.couldNotVerifySignIn");
    }
    // Attached last, so the setSelected call above does not trigger mode switches during
    // construction.
    initializeRadioButtonActionListeners();
  }

  @NotNull
  public Module getAndroidModule() {
    return myAndroidModule;
  }

  /**
   * @return true if we are creating a new online project.
   */
  public boolean isCreateMode() {
    return myCreateMode;
  }

  /**
   * @return the display name for the new project to create.
   */
  @NotNull
  public String getNewProjectDisplayName() {
    // Callers must check isCreateMode first. The text comes back unchecked; doValidate is what
    // rejects invalid names.
    if (!isCreateMode()) {
      throw new IllegalStateException("Panel is not in create mode");
    }
    return myCreateProjectName.getText();
  }

  /**
   * @return the country code for the new project.
   */
  @NotNull
  public String getNewProjectCountryCode() {
    // Maps the combo box's shown country name back to its code via getCountryCode.
    return getCountryCode(myProjectCountry);
  }

  @NotNull
  public static String getCountryCode(@NotNull ComboBox comboBox) {
    // Reverse lookup that scans every map entry and keeps the last key whose value equals the
    // shown name. For example, if the map held FR mapped to France, selecting France returns FR.
    // With no match the result falls back to US.
    String countryString = comboBox.getSelectedItem().toString();
    String countryCode = null;
    Iterator<String> itr = CountryConstants.COUNTRY_MAP.keySet().iterator();
    while (itr.hasNext()) {
      String key = itr.next();
      if (CountryConstants.COUNTRY_MAP.get(key).equals(countryString)) {
        countryCode = key;
      }
    }
    return countryCode == null
           ? "US" // Default to US if something went wrong.
           : countryCode;
  }

  @NotNull
  public static ComboBox createCountryComboBox() {
    // The country names are sorted alphabetically for display. The preselected name comes from the
    // region code, or United States when the region has no entry, and is located by its index in
    // the sorted list.
    ArrayList<String> countryList = new ArrayList<>(CountryConstants.COUNTRY_MAP.values());
    Collections.sort(countryList);
    String country = CountryConstants.COUNTRY_MAP.get(MobileSdkUtil.getRegionCode());
    if (country == null) {
      country = "United States";
    }
    int countryIndex = countryList.indexOf(country);
    ComboBox<String> comboBox = new ComboBox(countryList.toArray(new String[countryList.size()]));
    comboBox.setSelectedIndex(countryIndex);
    comboBox.setBackground(UIUtils.getBackgroundColor());
    return comboBox;
  }


  /**
   * @return the selected existing project to connect to {@link OnlineProject}.
   */
  @NotNull
  public OnlineProject getExistingProjectToConnect() {
    // Throws in create mode. Call doValidate first, because it rejects an empty selection before
    // this cast is used.
    if (isCreateMode()) {
      throw new IllegalStateException("Panel is in create mode");
    }
    return (OnlineProject)myExistingProjectSelectList.getSelectedValue();
  }

  public DataSharingSetting getProjectDataSharingEnabled() {
    // Reads the checkbox even while it is hidden. updateProjectSharingDisplay re-checks it on
    // every mode or selection change, so a hidden checkbox reads as checked.
    return DataSharingSetting.fromCheckbox(myProjectDataSharingSetting);
  }

  private void initializeRadioButtonActionListeners() {
    // Action listeners fire on user clicks, and each click sets the mode to the clicked button's
    // meaning.
    myExistingProjectSelector.addActionListener((e) -> enableCreateProjectMode(false));
    myCreateNewProjectSelector.addActionListener((e) -> enableCreateProjectMode(true));
  }

  /**
   * The single place the mode changes, which keeps the flag, the field and list enabled states,
   * and the row visibility consistent with one another.
   */
  private void enableCreateProjectMode(boolean createMode) {
    myCreateMode = createMode;
    myCreateProjectName.setEnabled(createMode);
    myExistingProjectSelectList.setEnabled(!createMode);
    updateCountryDisplay();
    updateProjectSharingDisplay();
  }

  /**
   * Custom project name input verifier. NOTE: This verifier should only apply in the create new
   * project mode.
   */
  private static class ProjectNameInputVerifier extends InputVerifier {
    @Override
    public boolean verify(@NotNull JComponent input) {
      // The cast assumes this verifier is only installed on a JFormattedTextField, as the
      // constructor does.
      JFormattedTextField textField = (JFormattedTextField)input;
      boolean valid = MobileSdkUtil.isValidProjectName(textField.getText());
      textField.setForeground(valid ? UIUtils.getSuccessColor() : UIUtils.getFailureColor());
      return valid;
    }
  }

  private void updateCountryDisplay() {
    // The country row shows in create mode. In existing mode it shows when nothing is selected or
    // when the selected project needs Firebase migration; a selected project that needs no
    // migration hides it.
    boolean show = myCreateNewProjectSelector.isSelected();
    if (!show) {
      OnlineProject selected = (OnlineProject) myExistingProjectSelectList.getSelectedValue();
      show =
        // Not selected
        (selected == null) ||
        // Needs to be migrated
        selected.isRequiredFirebaseMigration();
    }
    myProjectCountry.setVisible(show);
    myProjectCountryLabel.setVisible(show);
  }

  private void updateProjectSharingDisplay() {
    boolean showProjectSharingCheckbox = false;
    // Resetting to checked on every update stops one project's choice from carrying over to
    // another. In create mode the small print is shown. In existing mode the checkbox appears only
    // when the selected project asks for it, and otherwise the small print is shown.
    myProjectDataSharingSetting.setSelected(true);
    if (myCreateNewProjectSelector.isSelected()) {
      // Always show the sharing disclaimer when creating a new project.
      showProjectSharingCheckbox = false;
    } else {
      OnlineProject selectedProject = (OnlineProject)myExistingProjectSelectList.getSelectedValue();
      if (selectedProject != null) {
        showProjectSharingCheckbox = selectedProject.shouldShowProjectDataSharingSetting();
      }
    }
    myDataSharingCheckboxPanel.setVisible(showProjectSharingCheckbox);
    myDataSharingSmallPrintPanel.setVisible(!showProjectSharingCheckbox);
  }

  /**
   * Custom validation method to either validate that the project display name (if we are in
   * creating a project mode) is present and valid, if
   * not check that something is selected in the project selection box.
   * @return null if there is no error, {@link ValidationInfo} with the appropriate error message if
   * there is a validation error.
   */
  @Nullable
  public ValidationInfo doValidate() {
    // Create mode checks only the name. Existing mode checks selection first, then edit rights.
    if (myCreateMode) {
      String newProjectName = myCreateProjectName.getText();
      boolean isValidProjectName = MobileSdkUtil.isValidProjectName(newProjectName);
      if (!isValidProjectName) {
        return new ValidationInfo(FirebaseBundle.message("ui.connect.input.panel.validation.invalid.project.display.name"), myCreateProjectName);
      }
    } else {
      OnlineProject selected = (OnlineProject)myExistingProjectSelectList.getSelectedValue();
      if (selected == null) {
        return new ValidationInfo(FirebaseBundle.message("ui.connect.input.panel.validation.project.not.selected"), myExistingProjectSelectList);
      }
      // Edit rights matter only when there is work to do, meaning the project needs migration or
      // there are Android clients to register. For example, a non-editable project with no
      // migration and an empty client list passes.
      boolean needToAddAndroidAuthClients = !myFirebaseConfig.getRegisterableAndroidClients().isEmpty();
      boolean noEditRightsToReadySelectedProject =
        (selected.isRequiredFirebaseMigration() || (needToAddAndroidAuthClients /* Actually have work to do. Otherwise this no effect/non-error path */))
        &&
        !selected.isEditable();

      if (noEditRightsToReadySelectedProject) {
        return new ValidationInfo(FirebaseBundle.message("connectDialog.validationError.noEditRightsToProject"), myExistingProjectSelectList);
      }
    }
    return null;
  }

  public void addSignOutActionListener(ActionListener listener) {
    // Listeners are kept in registration order and run only after a successful sign-out.
    signOutListeners.add(listener);
  }

  /**
   * List model to hold existing online projects.
   */
  private static class OnlineProjectModel extends CollectionListModel<OnlineProject> {
    /**
     * A snapshot copy made at construction, so later changes to the caller's collection do not
     * appear in the list.
     */
    final List<OnlineProject> projects;
    private final Collection<OnlineProject> myExistingProjects;

    public OnlineProjectModel(@NotNull Collection<OnlineProject> existingProjects) {
      super();
      myExistingProjects = existingProjects;
      projects = Lists.newArrayList(myExistingProjects);
    }

    @Override
    public int getSize() {
      // getSize and getElementAt read the copy rather than CollectionListModel's own storage,
      // which stays empty because super() is called without items.
      return projects == null ? 0 : projects.size();
    }

    @Override
    public OnlineProject getElementAt(int index) {
      return projects.get(index);
    }

    // Hide unused ListDataListeners
    @Override
    public void addListDataListener(@NotNull ListDataListener l) {

    }

    // Hide unused ListDataListeners
    @Override
    public void removeListDataListener(@NotNull ListDataListener l) {

    }
  }

  /**
   * List renderer for online projects. Shows the display name as well as the client information like
   * number of android and ios apps connected. The display name is formatted with a padding so the
   * client counts line up.
   */
  private static class OnlineProjectRenderer extends DefaultListCellRenderer {
    /**
     * DefaultListCellRenderer returns itself, so the font and text set below apply to the returned
     * component.
     */
    @Override
    public Component getListCellRendererComponent(
      @NotNull JList list,
      @NotNull Object value,
      int index,
      boolean isSelected,
      boolean cellHasFocus) {
      // Rendered component
      Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      // Simulates a tabular display by using a monospace font.
      setFont(new Font(Font.MONOSPACED, Font.PLAIN, getFont().getSize()));

      // The cast relies on the list holding only OnlineProject values from OnlineProjectModel.
      OnlineProject project = (OnlineProject)value;
      int numAndroidApps = project.getAndroidFirebaseClientSummaries().size();
      int numIosApps = project.getNumIosApps();
      StringBuilder sb = new StringBuilder();
      boolean hasApps = (numAndroidApps > 0 || numIosApps > 0);
      String displayName = project.getDisplayName();
      if (hasApps) {
        // Left-justifies the name to myAppsDisplayOffset characters, which is the longest name's
        // length plus 5. With a longest name of 12, the offset is 17, so Demo gets 13 trailing
        // spaces and every count starts at column 17. Rows without apps skip this padding.
        sb.append(String.format("%-" + myAppsDisplayOffset + "s", displayName));
      } else {
        sb.append(displayName);
      }
      if (numAndroidApps > 0) {
        sb.append(FirebaseBundle.message("ui.connect.dialog.numAndroidApps", numAndroidApps));
      }
      if (numIosApps > 0) {
        // The comma goes in only when both counts are shown, giving forms like "Android count, iOS
        // count".
        if (numAndroidApps > 0) {
          sb.append(", ");
        }
        sb.append(FirebaseBundle.message("ui.connect.dialog.numIosApps", numIosApps));
      }
      // Replaces the plain toString text set by the superclass call with the composed name and
      // counts.
      setText(sb.toString());
      return comp;
    }
  }
}
