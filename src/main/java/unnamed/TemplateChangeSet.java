package unnamed;

import com.taobao.android.dinamic.tempate.DinamicTemplate;

import java.util.ArrayList;

/**
 * Holds the result of a template update, providing a detailed breakdown of
 * the outcome for each processed template.
 */
public class TemplateChangeSet {

  /** A list of newly added templates. */
  public ArrayList<DinamicTemplate> addedTemplates;

  /** A list of templates that were successfully updated. */
  public ArrayList<DinamicTemplate> updatedTemplates;

  /** A list of templates that were marked for removal. */
  public ArrayList<DinamicTemplate> removedTemplates;

  /** A list of templates that were already up-to-date and did not change. */
  public ArrayList<DinamicTemplate> unchangedTemplates;

  /** A list of templates that failed to download, parse, or compile. */
  public ArrayList<DinamicTemplate> failedTemplates;

  /** True if any template was added or updated, false otherwise. */
  public boolean hasChanges;

}
