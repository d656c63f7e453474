package unnamed;

/**
 * The upgrade button the membership payload asks for.
 */
public class UpgradeButton {
    public String btnStr;
    public String guideText;
    public String freeTrialGuideText;
}
