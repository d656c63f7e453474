package unnamed;

/**
 * Stand-in for DinamicX's elder-mode scaler, under the name the project's code uses: adapts a size for
 * elder mode (larger text and spacing); ElderScaling applies it.
 */
public interface ElderScaler {

    float scale(float value);
}
