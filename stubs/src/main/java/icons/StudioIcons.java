// Stand-in for the IDE host: its icons, as blank 16x16 placeholders.
package icons;

import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class StudioIcons {
  private StudioIcons() {}

  public static final class AppQualityInsights {
    public static final Icon NOTE = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

    private AppQualityInsights() {}
  }
}
