/*
 * Tests the panel for connecting a module to an online Firebase project, through construction,
 * validation, list rendering, country codes and sign-out. It shows that a signed-out login is
 * refused. It then drives a signed-in panel by clicking radio buttons, the project list and a
 * link, each found by type in the component tree, and checks doValidate's message after each
 * change.
 */
package com.google.services.firebase.view;

import static com.google.services.firebase.HostFixture.*;
import static org.junit.Assert.*;

import com.google.gct.login.GoogleLogin;
import com.google.services.firebase.DataSharingSetting;
import com.google.services.firebase.config.FirebaseConfig;
import com.google.services.firebase.mobilesdk.OnlineProject;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.ui.ComboBox;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBList;
import com.intellij.ui.components.JBRadioButton;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;

import org.junit.Test;

public class ConnectToOnlineProjectPanelTest {
  @Test
  public void panelValidatesTheChoiceAndRendersProjects() throws Exception {
    Module module = module(project("app:app:com.example.app:debug"), "app");
    FirebaseConfig config = new FirebaseConfig(module, List.of());
    // The first login is built without the email property, and the panel's constructor rejects it.
    assertThrows(IllegalStateException.class, () -> new ConnectToOnlineProjectPanel(new GoogleLogin(), module, config, List.of(), null));

    System.setProperty("gct.login.email", "dev@example.com");
    GoogleLogin login = new GoogleLogin();
    // Cleared at once so later logins in other tests start without it.
    System.clearProperty("gct.login.email");
    OnlineProject readOnly = new OnlineProject("Alpha", List.of("com.a", "com.b"), 1, false, false, false);
    OnlineProject shared = new OnlineProject("My Project", List.of(), 0, true, false, true);
    ConnectToOnlineProjectPanel panel = new ConnectToOnlineProjectPanel(login, module, config, List.of(readOnly, shared), null);

    // Create mode with a valid default name made from the project name.
    assertTrue(panel.isCreateMode());
    assertTrue(panel.getNewProjectDisplayName().matches("my app \\d+"));
    assertNull(panel.doValidate());
    JFormattedTextField name = find(panel, JFormattedTextField.class).get(0);
    // Five characters is within 4 to 30, so the underscore is what fails.
    name.setText("a_bcd");
    assertEquals("A project name has 4 to 30 letters, digits, spaces, hyphens, apostrophes or exclamation marks.",
        panel.doValidate().message);
    JBCheckBox sharing = find(panel, JBCheckBox.class).get(0);
    // The data sharing option, two levels up from its check box, is hidden in create mode.
    assertFalse(sharing.getParent().getParent().isVisible());

    // An existing project: one must be selected, with edit rights when there is work to do.
    find(panel, JBRadioButton.class).get(1).doClick();
    assertFalse(panel.isCreateMode());
    assertEquals("Select a project.", panel.doValidate().message);
    JBList list = find(panel, JBList.class).get(0);
    list.setSelectedIndex(0);
    // Alpha differs from My Project in its flags, and with it selected the panel reports missing
    // edit rights and keeps sharing hidden.
    assertEquals("You have no rights to edit the selected project.", panel.doValidate().message);
    assertFalse(sharing.getParent().getParent().isVisible());
    list.setSelectedIndex(1);
    assertNull(panel.doValidate());
    assertTrue(sharing.getParent().getParent().isVisible());
    sharing.setSelected(false);
    assertEquals(DataSharingSetting.DISABLED, panel.getProjectDataSharingEnabled());

    JLabel cell = (JLabel) list.getCellRenderer().getListCellRendererComponent(list, readOnly, 0, false, false);
    // Alpha's two bundle ids count as Android apps and its 1 as iOS apps; My Project, with none,
    // shows its name alone.
    assertEquals("Alpha          2 Android apps, 1 iOS app", cell.getText());
    assertEquals("My Project", ((JLabel) list.getCellRenderer().getListCellRendererComponent(list, shared, 1, false, false)).getText());

    ComboBox country = ConnectToOnlineProjectPanel.createCountryComboBox();
    country.setSelectedItem("Japan");
    assertEquals("JP", ConnectToOnlineProjectPanel.getCountryCode(country));

    List<ActionEvent> signOuts = new ArrayList<>();
    panel.addSignOutActionListener(signOuts::add);
    find(panel, LinkButton.class).get(0).doClick();
    assertEquals(1, signOuts.size());
    // The link's click reaches the listener once and signs the login out.
    assertFalse(login.isLoggedIn());
  }
}
