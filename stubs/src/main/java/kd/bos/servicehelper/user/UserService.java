// Stand-in for the host platform's user service (passed to permission helpers).
package kd.bos.servicehelper.user;

public class UserService {
}
