/*
 * Modal-style login dialog that collects user, password and database. When all three fields are
 * filled, it publishes them to FrmEXErun.loginData as "user/password@database" and hides itself.
 * FrmEXErun.main polls that field to continue.
 */
package exe;

import java.awt.Color;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

class LoginWindow extends JDialog {
    /**
     * Holds the most recently constructed dialog; the button handler reads the fields through it.
     */
    public static LoginWindow lw = null;
    public TextField username = new TextField();
    public JPasswordField passwd = new JPasswordField();
    public TextField server = new TextField();
  public LoginWindow() {
    // The owner is a new, never-shown JFrame.
    super(new JFrame());
    initUI();
    lw = this;
    
	// main is blocked waiting for loginData, so closing the dialog ends the whole program instead.
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
          System.exit(0);
		}
	});
  }
  
  
  
  
  /**
   * Calls setVisible(true) at its end, so the dialog appears during construction, before lw is
   * assigned.
   */
  public final void initUI() {
    JPanel panel = new JPanel();
    getContentPane().add(panel);
    // With no layout manager, each component is placed by the absolute bounds set below.
    panel.setLayout(null);
    
    JLabel userLabel = new JLabel("User:");
    JLabel passwordLabel = new JLabel("Password:");
    JLabel databaseLabel = new JLabel("Database:");
    JButton loginButton = new JButton("Login");
    loginButton.setBounds(170, 120, 80, 30);
    
    

    loginButton.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent event) {
    	  // Takes the default field background so that fields filled since the last attempt lose
    	  // their red marking.
    	  Color background = new JTextField().getBackground();
    	  Color myred = new Color(255,200,200);
          // If any field is empty, all three are reset first and only the empty ones are tinted
          // light red (255, 200, 200).
          if (lw.username.getText().equals("") || 
        	  lw.passwd.getText().equals("") || 
        	  lw.server.getText().equals("")) {
            

        	lw.username.setBackground(background);
        	lw.passwd.setBackground(background);
        	lw.server.setBackground(background);
        	
        	if (lw.username.getText().equals("")) {
        	  lw.username.setBackground(myred);
        	}
        	if (lw.passwd.getText().equals("")) {
              lw.passwd.setBackground(myred);
            }
        	if (lw.server.getText().equals("")) {
              lw.server.setBackground(myred);
            }    		
          	
          }
          else {
        	  // For example, "u", "p" and "db" give "u/p@db"; a non-empty value releases the
        	  // waiting loop in main.
        	  FrmEXErun.loginData = lw.username.getText() +
        			"/" + lw.passwd.getText() +
        			"@" + lw.server.getText();
              lw.setVisible(false);
          }
       }
    });
    userLabel.setBounds(15, 5, 150, 30);
    passwordLabel.setBounds(15, 40, 150, 30);
    databaseLabel.setBounds(15, 75, 150, 30);
    username.setBounds(100, 10, 150, 30);
    passwd.setBounds(100, 45, 150, 30);
    server.setBounds(100, 80, 150, 30);

    
    panel.add(username);
    panel.add(passwd);
    panel.add(server);    
    
    panel.add(userLabel);
    panel.add(passwordLabel);
    panel.add(databaseLabel);
    panel.add(loginButton);

    setTitle("Login");
    setSize(280, 205);
    setLocationRelativeTo(null);
    setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    setResizable(false);
    setVisible(true);    
  }
}
