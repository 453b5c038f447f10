/*
 * Asks the user a yes/no question in a modal dialog and stores the answer in result. The
 * constructor builds the components, then shows the dialog modally, so it blocks until a button
 * hides it. A caller can therefore read result right after construction. Both buttons report to
 * actionPerformed through their action commands.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

class BackupDialog extends JDialog implements ActionListener{
   
    public BackupDialog(JFrame parent){
        // The true flag makes the dialog modal, which is what lets setVisible below block.
        super(parent, true);
        initGUI();
        // Must follow initGUI; returns only once a button hides the dialog.
        setVisible(true);
    }

    JLabel lblText;
    JButton btnYes;
    JButton btnNo;
    /**
     * Stays false if the window is closed without pressing a button.
     */
    public boolean result = false;
    
    private static String questionDE = "Wollen Sie ein Backup Ihrer Daten und Einstellungen anlegen?";
    private static String yesDE = "Ja";
    private static String noDE = "Nein";

    
    private void initGUI(){
        lblText = new JLabel(questionDE);
        lblText.setBounds(10, 10, 450, 30);
        
        btnYes = new JButton(yesDE);
        btnYes.setBounds(250, 50, 100, 25);
        btnYes.setActionCommand("YES");
        btnYes.addActionListener(this);
        
        btnNo = new JButton(noDE);
        btnNo.setBounds(140, 50, 100, 25);
        btnNo.setActionCommand("NO");
        btnNo.addActionListener(this);
        
        // With a null layout the setBounds coordinates place everything, so No at x 140 sits left
        // of Yes at x 250.
        getContentPane().setLayout(null);
        getContentPane().add(lblText);
        getContentPane().add(btnYes);
        getContentPane().add(btnNo);
        
        setSize(470, 100);
    }
    
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals("YES")){
            result = true;
            this.setVisible(false);
            this.dispose();
        }
        else {
            result = false;
            this.setVisible(false);
            this.dispose();
        }
    }
}
