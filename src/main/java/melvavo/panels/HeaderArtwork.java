/*
 * Draws a bundled header photo in the top-right corner of a transparent panel that uses
 * BorderLayout. The image is read once when the class is initialised, and a missing or unreadable
 * resource fails that initialisation with an IllegalStateException.
 */
package melvavo.panels;

import de.velometrik.laf.VelometrikLaf;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

final class HeaderArtwork extends JPanel {
    private static final BufferedImage PHOTO=loadPhoto();

    HeaderArtwork(){super(new BorderLayout());setOpaque(false);}

    private static BufferedImage loadPhoto(){
        try(InputStream source=HeaderArtwork.class.getResourceAsStream(
                "/melvavo/images/dashboard-header-f9fafc.png")){
            if(source==null)throw new IllegalStateException("Dashboard-Foto fehlt");
            return ImageIO.read(source);
        }catch(IOException ex){
            throw new IllegalStateException("Dashboard-Foto nicht lesbar",ex);
        }
    }

    @Override protected void paintComponent(Graphics graphics){
        super.paintComponent(graphics);
        int regionWidth=Math.min(560,getWidth()/3);
        // The photo keeps its aspect ratio and must fit both the region and the panel height. For
        // a 1000x250 photo in a 1200x150 panel, the region is 400 and the scale is min(0.4,
        // 0.6)=0.4, so the drawn size is 400x100 at x=800.
        double scale=Math.min((double)regionWidth/PHOTO.getWidth(),(double)getHeight()/PHOTO.getHeight());
        int width=(int)Math.round(PHOTO.getWidth()*scale),height=(int)Math.round(PHOTO.getHeight()*scale);
        Graphics2D g=(Graphics2D)graphics.create();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // In dark mode the photo is drawn at 22% opacity.
        if(VelometrikLaf.isDarkMode())g.setComposite(AlphaComposite.SrcOver.derive(.22f));
        g.drawImage(PHOTO,getWidth()-width,0,width,height,null);
        g.dispose();
    }
}
