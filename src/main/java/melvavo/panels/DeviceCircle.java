/*
 * Paints one device as a round button: a soft shadow halo, a filled disc, a status-coloured ring,
 * the bike tile cut from the logo, a status dot and three centred lines for name, IP and version.
 * Selection and the pressed state change the halo's colour, spread and alpha, and setSelection
 * only stores the flag and repaints. paintBike scales the logo so its height equals size, makes
 * near-black pixels transparent and turns near-white ones white in dark mode or dark navy
 * otherwise. avatar reuses paintBike for a fixed 110-pixel badge.
 */
package melvavo.panels;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import de.velometrik.laf.VelometrikLaf;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;

import melvavo.utils.I18n;

final class DeviceCircle extends JButton {
    private final String name, ip, version;
    private final Color status;
    private boolean selected;
    private final int diameter;
    /**
     * The preferred size adds 24 pixels to the diameter, 12 on each side, which matches the fixed
     * top offset y=12 in paintComponent.
     */
    DeviceCircle(String name, String ip, String version, Color status, boolean selected, int diameter){this.name=name;this.ip=ip;this.version=version;this.status=status;this.selected=selected;this.diameter=diameter;setPreferredSize(new Dimension(diameter+24,diameter+24));setBorderPainted(false);setContentAreaFilled(false);setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));getAccessibleContext().setAccessibleName(I18n.text("Device.openAccessible",name));}
    void setSelection(boolean value){selected=value;repaint();}
    /**
     * The halo stacks 12 ovals (18 while pressed), each shifted 4 pixels down with a tiny alpha,
     * so overlaps darken toward the disc. Text starts below the bike: for diameter 180 the bike is
     * 56 and the name baseline is 12+25+56+22=115, with the IP at 139 and the version at 160.
     */
    @Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);boolean pressed=getModel().isPressed()&&getModel().isArmed();int x=(getWidth()-diameter)/2,y=12;boolean dark=VelometrikLaf.isDarkMode();for(int i=pressed?18:12;i>0;i--){g.setColor(new Color(selected?status.getRed():0,selected?status.getGreen():0,selected?status.getBlue():0,selected?(pressed?9:5):2));g.fillOval(x-i,y-i+4,diameter+i*2,diameter+i*2);}g.setColor(selected?(dark?new Color(0x293C2C):new Color(0xEFFBEB)):(dark?new Color(0x222628):Color.WHITE));g.fillOval(x,y,diameter,diameter);g.setColor(status);g.setStroke(new BasicStroke(selected||isFocusOwner()?3:2.5f));g.drawOval(x,y,diameter,diameter);int bike=diameter>200?74:56;paintBike(this,g,(getWidth()-bike)/2,y+diameter/7,bike);g.setColor(status);g.fillOval(getWidth()/2+bike/2+3,y+diameter/7+bike-13,12,12);int baseline=y+diameter/7+bike+22;text(g,name,baseline,diameter>200?22:17,true);text(g,ip,baseline+24,14,false);text(g,version.replace('_',' '),baseline+45,13,false);g.dispose();}
    /**
     * Shrinks the font one point at a time while the text is wider than diameter-24, stopping at
     * 10 points, then centres the text horizontally.
     */
    private void text(Graphics2D g,String text,int y,int size,boolean bold){g.setFont(getFont().deriveFont(bold?Font.BOLD:Font.PLAIN,size));g.setColor(UIManager.getColor("Label.foreground"));while(g.getFontMetrics().stringWidth(text)>diameter-24&&g.getFont().getSize()>10)g.setFont(g.getFont().deriveFont(g.getFont().getSize()-1f));g.drawString(text,(getWidth()-g.getFontMetrics().stringWidth(text))/2,y);}
    // Scales the logo to the given height and clips it to its square bike tile
    static void paintBike(Component component,Graphics2D g,int x,int y,int size){FlatSVGIcon bike=new FlatSVGIcon("melvavo/images/velometrik-logo.svg",(int)Math.ceil(size*29698.0/7899.0),size);bike.setColorFilter(new FlatSVGIcon.ColorFilter(color->color.getRed()<30&&color.getGreen()<30&&color.getBlue()<30?new Color(0,0,0,0):color.getRed()>220&&color.getGreen()>220&&color.getBlue()>220?(VelometrikLaf.isDarkMode()?Color.WHITE:new Color(0x101D2B)):color));Graphics g2=g.create();g2.clipRect(x,y,size,size);bike.paintIcon(component,g2,x,y);g2.dispose();}
    /**
     * The card-background disc of 25 drawn under the 17-pixel status dot, inset by 4, leaves a gap
     * ring between the dot and the outline.
     */
    static JLabel avatar(Color status){return new JLabel(){{setPreferredSize(new Dimension(110,110));}@Override protected void paintComponent(Graphics graphics){Graphics2D g=(Graphics2D)graphics.create();g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);g.setColor(status);g.setStroke(new BasicStroke(2.5f));g.drawOval(5,5,98,98);paintBike(this,g,23,22,63);g.setColor(UIManager.getColor("Velometrik.card.background"));g.fillOval(81,82,25,25);g.setColor(status);g.fillOval(85,86,17,17);g.dispose();}};}
}
