import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of particles that share one image or one animation. Each particle moves by its speed
 * every tick, gravity is added to its vertical speed, and it lives for its own number of ticks;
 * finished is set once every particle has lived out its life.
 */
public final class ParticleEffect {
    public int gravity = 0;
    // ticks per animation frame for the frames form
    public int frameDelay = 1;
    public boolean finished;
    private Image[] frames;
    private int[] x;
    private int[] y;
    private int[] vx;
    private int[] vy;
    private int[] life;
    private int[] age;

    public ParticleEffect(Image[] frames, int count) {
        this.frames = frames;
        x = new int[count];
        y = new int[count];
        vx = new int[count];
        vy = new int[count];
        life = new int[count];
        age = new int[count];
    }

    public ParticleEffect(Image image, int count) {
        this(new Image[] { image }, count);
    }

    // screen position, speed per tick and life in ticks of particle index
    public final void setParticle(int index, int px, int py, int speedX, int speedY, int ticks) {
        x[index] = px;
        y[index] = py;
        vx[index] = speedX;
        vy[index] = speedY;
        life[index] = ticks;
        age[index] = 0;
    }

    public final void onEnterFrame() {
        boolean alive = false;
        for (int i = 0; i < x.length; i++) {
            if (age[i] < life[i]) {
                x[i] += vx[i];
                y[i] += vy[i];
                vy[i] += gravity;
                age[i]++;
                alive = alive || age[i] < life[i];
            }
        }
        finished = !alive;
    }

    public final void draw(Graphics g) {
        for (int i = 0; i < x.length; i++) {
            if (age[i] < life[i]) {
                Image image = frames[age[i] / frameDelay % frames.length];
                if (image != null) {
                    g.drawImage(image, x[i], y[i], Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }
}
