/*
 * A titled form holding one non-interactive gauge, range 0 to 100, set at 3.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class GaugeForm extends Form {
    public GaugeForm(String title) {
        super(title);
        Gauge progressGauge = new Gauge("Kuting:", false, 100, 3);
        append(progressGauge);
    }
}
