package melvotra.delaunay;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.vecmath.Point2d;

import melvotra.gui.guiDialog;
import melvotra.io.IOUtil;

public class TriangulationViewer extends JPanel {

    private static final long serialVersionUID = -3938136627413566940L;

    //-----------------------------------------------------------CLASS-----

    private static class Edge {
        public Edge(int v1, int v2) {
            p1 = v1;
            p2 = v2;
        }

        public int p1;
        public int p2;
    }

    //-----------------------------------------------------------CLASS-----
    private static class Tri {
        public Tri(int v1, int v2, int v3, int c) {
            p1 = v1;
            p2 = v2;
            p3 = v3;
            color = c;
        }

        public int p1;
        public int p2;
        public int p3;
        public int color;
    }

    //-----------------------------------------------------------CLASS-----

    /***********************************************************************
     Private Data
     ***********************************************************************/
    final private Vector<Point2d> d_points = new Vector<Point2d>();
    final private Vector<Edge> d_edges = new Vector<Edge>();
    final private Vector<Tri> d_tris = new Vector<Tri>();

    final private Vector<Point2d> d_voronoiPts = new Vector<Point2d>();
    final private Vector<int[]> d_voronoiPolys = new Vector<int[]>();

    private double d_xmin;
    private double d_xmax;
    private double d_ymin;
    private double d_ymax;

    final private AffineTransform d_transform = new AffineTransform();

    private float d_size = 0.0f;

    public static void main(String[] args) {
        System.out.println("Triangle...");
        JFrame frame = new JFrame("Triangle");
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.setLayout(new BorderLayout());
        frame.getContentPane().add(new TriangulationViewer());
        frame.pack();
        frame.setVisible(true);
    }

    public static void view(JDialog parent, final TriangulatorInfo ti) {
        guiDialog dlg = new guiDialog(parent, "Triangle", guiDialog.OK);
        dlg.getDialogPane().setLayout(new BorderLayout());
        dlg.getDialogPane().add(new TriangulationViewer(ti));
        dlg.doModal();
    }

    /***********************************************************************
     Constructor
     ***********************************************************************/
    public TriangulationViewer() {
        this(null);
    }

    public TriangulationViewer(final TriangulatorInfo ti) {
        // pressing R reloads the data
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_R) {
                    init(ti);
                    repaint();
                }
            }
        });

        init(ti);
        setPreferredSize(new Dimension(800, 800));

        setFocusable(true);
    }

    /***********************************************************************
     Private Member Functions
     ***********************************************************************/
    private void init(final TriangulatorInfo ti) {

        if (ti != null) {
            initData(ti);
        } else {
            readFile();
        }
    }

    private void clearMinMax() {
        d_xmin = Double.MAX_VALUE;
        d_ymin = Double.MAX_VALUE;
        d_xmax = -Double.MAX_VALUE;
        d_ymax = -Double.MAX_VALUE;
    }

    private void updateMinMax(Point2d p) {
        if (p.x < d_xmin) {
            d_xmin = p.x;
        }
        if (p.x > d_xmax) {
            d_xmax = p.x;
        }

        if (p.y < d_ymin) {
            d_ymin = p.y;
        }
        if (p.y > d_ymax) {
            d_ymax = p.y;
        }
    }

    private void initData(final TriangulatorInfo ti) {
        assert (ti.colors != null);

        d_points.clear();
        d_tris.clear();

        clearMinMax();
        d_points.addAll(Arrays.asList(ti.points));

        for (int m = 0; m < ti.triangles.length; m += 3) {
            int t = m / 3;
            int c = ti.colors[t];

            int v1 = ti.triangles[m];
            int v2 = ti.triangles[m + 1];
            int v3 = ti.triangles[m + 2];

            updateMinMax(d_points.get(v1));
            updateMinMax(d_points.get(v2));
            updateMinMax(d_points.get(v3));

            d_tris.add(new Tri(v1, v2, v3, c));
        }
    }

    private void readFile() {
        d_points.clear();
        d_tris.clear();
        d_voronoiPts.clear();
        d_voronoiPolys.clear();

        clearMinMax();
        BufferedReader file = null;
        try {
            file = new BufferedReader(new FileReader("triangle.data"));
            String line = file.readLine();

            int numVerts = Integer.parseInt(line);

            for (int i = 0; i < numVerts; ++i) {
                line = file.readLine();
                String[] coords = line.split(",");

                double x = Double.parseDouble(coords[0]);
                double y = Double.parseDouble(coords[1]);

                Point2d p = new Point2d(x, y);
                d_points.add(p);
            }

            line = file.readLine();
            int numTris = Integer.parseInt(line);
            for (int i = 0; i < numTris; ++i) {
                line = file.readLine();
                String[] verts = line.split(" ");
                int v1 = Integer.parseInt(verts[0]);
                int v2 = Integer.parseInt(verts[1]);
                int v3 = Integer.parseInt(verts[2]);
                int c = Integer.parseInt(verts[3]);

                updateMinMax(d_points.get(v1));
                updateMinMax(d_points.get(v2));
                updateMinMax(d_points.get(v3));

                d_tris.add(new Tri(v1, v2, v3, c));
            }

            while ((line = file.readLine()) != null) {
                System.out.println(line);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeSilently(file);
        }

        file = null;
        try {
            file = new BufferedReader(new FileReader("voronoi.data"));
            String line = file.readLine();

            int numVerts = Integer.parseInt(line);

            for (int i = 0; i < numVerts; ++i) {
                line = file.readLine();
                String[] coords = line.split(" ");

                double x = Double.parseDouble(coords[0]);
                double y = Double.parseDouble(coords[1]);

                Point2d p = new Point2d(x, y);
                d_voronoiPts.add(p);
            }

            line = file.readLine();
            int numPolys = Integer.parseInt(line);
            for (int i = 0; i < numPolys; ++i) {
                line = file.readLine();
                String[] verts = line.split(" ");
                // the first token is skipped; the rest are vertex indices
                int[] poly = new int[verts.length - 1];
                for (int j = 1; j < verts.length; ++j) {
                    poly[j - 1] = Integer.parseInt(verts[j]);
                }
                d_voronoiPolys.add(poly);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtil.closeSilently(file);
        }
    }

    /***********************************************************************
     Public Member Functions
     ***********************************************************************/
    static boolean dirty = true;
    GeneralPath path;

    @Override
    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        g2d.setColor(SystemColor.window);
        g2d.fill(new Rectangle(this.getSize()));

        updateTransform();
        g2d.setPaint(Color.LIGHT_GRAY);

        path = new GeneralPath();

        Color[] colors = new Color[4];
        colors[0] = new Color(207, 226, 172);
        colors[1] = new Color(184, 211, 136);
        colors[2] = new Color(161, 196, 104);
        colors[3] = new Color(131, 177, 66);

        for (Tri tri : d_tris) {
            g2d.setPaint(colors[tri.color]);
            path.reset();

            Point2d v1 = d_points.get(tri.p1);
            Point2d v2 = d_points.get(tri.p2);
            Point2d v3 = d_points.get(tri.p3);
            Point2D.Double p1 = new Point2D.Double(v1.x, v1.y);
            Point2D.Double p2 = new Point2D.Double(v2.x, v2.y);
            Point2D.Double p3 = new Point2D.Double(v3.x, v3.y);

            d_transform.transform(p1, p1);
            d_transform.transform(p2, p2);
            d_transform.transform(p3, p3);

            path.moveTo((float) p1.x, (float) p1.y);
            path.lineTo((float) p2.x, (float) p2.y);
            path.lineTo((float) p3.x, (float) p3.y);
            path.lineTo((float) p1.x, (float) p1.y);

            g2d.fill(path);
        }

        for (int i = 0; i < d_tris.size(); ++i) {
            dirty = false;

            Tri tri = d_tris.get(i);
            Point2d v1 = d_points.get(tri.p1);
            Point2d v2 = d_points.get(tri.p2);
            Point2d v3 = d_points.get(tri.p3);

            Point2D.Double p1 = new Point2D.Double(v1.x, v1.y);
            Point2D.Double p2 = new Point2D.Double(v2.x, v2.y);
            Point2D.Double p3 = new Point2D.Double(v3.x, v3.y);

            d_transform.transform(p1, p1);
            d_transform.transform(p2, p2);
            d_transform.transform(p3, p3);

            path.moveTo((float) p1.x, (float) p1.y);
            path.lineTo((float) p2.x, (float) p2.y);
            path.lineTo((float) p3.x, (float) p3.y);
            path.lineTo((float) p1.x, (float) p1.y);
        }

        g2d.setColor(Color.GRAY);
        g2d.draw(path);

        g2d.setColor(Color.BLUE);
        for (int i = 0; i < d_voronoiPts.size(); ++i) {
            Point2d pt = d_voronoiPts.get(i);
            Point2D.Double pt2 = new Point2D.Double(pt.x, pt.y);
            d_transform.transform(pt2, pt2);
            drawCircle(g2d, pt2.x, pt2.y, 1);
        }

        path = new GeneralPath();
        for (int i = 0; i < d_voronoiPolys.size(); ++i) {
            int[] poly = d_voronoiPolys.get(i);
            int n = poly.length;
            System.out.println(n);
            for (int j = 0; j < n; ++j) {
                Point2d v1 = d_voronoiPts.get(poly[j]);
                System.out.println(j + " " + (j + 1) % n);
                Point2d v2 = d_voronoiPts.get(poly[(j + 1) % n]);

                Point2D.Double p1 = new Point2D.Double(v1.x, v1.y);
                Point2D.Double p2 = new Point2D.Double(v2.x, v2.y);
                d_transform.transform(p1, p1);
                d_transform.transform(p2, p2);
                path.moveTo((float) p1.x, (float) p1.y);
                path.lineTo((float) p2.x, (float) p2.y);
            }
        }
        g2d.setColor(Color.RED);
        g2d.draw(path);
    }

    private void updateTransform() {
        double xmin = d_xmin;
        double xmax = d_xmax;
        double ymin = d_ymin;
        double ymax = d_ymax;

        Dimension dim = getSize();
        d_transform.setToIdentity();

        // fit the data with a 20% margin on each side, y axis pointing up
        double scale = Math.min((dim.width / (xmax - xmin)) / 1.4, (dim.height / (ymax - ymin)) / 1.4);
        d_transform.scale(scale, -scale);
        d_transform.translate(-(xmin - .2 * (xmax - xmin)), -(ymax + .2 * (ymax - ymin)));
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        updateTransform();
        d_size = w / 800.f;
    }

    private void drawCircle(Graphics2D gra, double x, double y, int filled) {
        Arc2D.Double circle = new Arc2D.Double(x - 3.5f * d_size, y - 3.5f * d_size, 7.f * d_size, 7.f * d_size, 0.0, 360.0, Arc2D.OPEN);
        if (filled == 0) {
            gra.draw(circle);
        } else {
            gra.fill(circle);
        }
    }

}
