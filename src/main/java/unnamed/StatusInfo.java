package unnamed;

/** Status details handed to StatefulRecord.createStatus; its callers read none of them. */
public class StatusInfo {
}
