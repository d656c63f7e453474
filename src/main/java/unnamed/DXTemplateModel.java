package unnamed;

/**
 * A DinamicX template the app knows: for a page, its name, version and download URL; in the
 * template store (DxTemplateManager), the scene it serves with the template's name and binary.
 */
public class DXTemplateModel {

    public String name;
    public String url;
    public long version;

    public String scene;
    public String templateName;
    public String templateBin;

    public DXTemplateModel() {
    }

    public DXTemplateModel(String scene, String templateName, String templateBin) {
        this.scene = scene;
        this.templateName = templateName;
        this.templateBin = templateBin;
    }

    public long getVersion() {
        return version;
    }
}
